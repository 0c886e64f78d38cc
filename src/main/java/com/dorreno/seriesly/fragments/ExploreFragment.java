/*
 * A feed variant that shows a post when the logged-in user wrote it or it isn't a spoiler for
 * them, and explains why the feed is empty.
 */
package com.dorreno.seriesly.fragments;

import com.dorreno.seriesly.R;
import com.dorreno.seriesly.classes.Post;

public class ExploreFragment extends FeedFragment {

    /**
     * No posts at all gives the no-posts text. Posts that exist but are all hidden give the
     * no-spoilers text. Otherwise the text is left unchanged.
     */
    @Override protected void setNoPostsText(int visiblePosts, int totalPosts) {
        if(totalPosts == 0)
            mNoPosts.setText(getString(R.string.no_posts));
        else if(visiblePosts == 0) {
            mNoPosts.setText(getString(R.string.no_posts_without_spoilers));
        }
    }

    @Override
    protected boolean canSeeThePost(Post post) {
        return (post.IsLoggedUserPost() || !post.IsSpoilerToConnectedUser());
    }
}
