/*
 * Binds each Challenge from a FirebaseUI Firestore query to a row. The episode label and deadline
 * are filled at once; the other user's nickname and the tap action wait for a read of that user's
 * document. The empty message is recomputed in the constructor and on every onDataChanged, so it
 * follows each snapshot, and its text comes from the ChallengeState this list was built for.
 */
package com.dorreno.seriesly.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.firebase.ui.firestore.FirestoreRecyclerAdapter;
import com.firebase.ui.firestore.FirestoreRecyclerOptions;
import com.dorreno.seriesly.R;
import com.dorreno.seriesly.activities.ChallengeActivity;
import com.dorreno.seriesly.cache.CacheManager;
import com.dorreno.seriesly.classes.Challenge;
import com.dorreno.seriesly.classes.ChallengeState;
import com.dorreno.seriesly.classes.Episode;
import com.dorreno.seriesly.classes.User;
import com.dorreno.seriesly.utils.FirebaseUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the challenges matched by a Firestore query: the other user's nickname, the episode and
 * the deadline. A tap opens ChallengeActivity. The empty-list message follows the item count.
 */
public class ChallengesAdapter extends FirestoreRecyclerAdapter<Challenge, ChallengesAdapter.ChallengeViewHolder> {

    /**
     * Owned by the hosting layout; this adapter only changes its visibility and text.
     */
    private TextView mNoChallengesView;
    private ChallengeState mChallengeState;

    public ChallengesAdapter(@NonNull FirestoreRecyclerOptions<Challenge> options,
                             TextView noChallengesView, ChallengeState challengeState) {
        super(options);
        mNoChallengesView = noChallengesView;
        mChallengeState = challengeState;
        // Runs here so the message shows before any snapshot arrives.
        setNoChallengesMsg();
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        setNoChallengesMsg();
    }

    public void setNoChallengesMsg() {
        // Before listening starts, getItemCount is 0, so the message shows at first.
        if (getItemCount() > 0) {
            mNoChallengesView.setVisibility(View.GONE);
        } else {
            mNoChallengesView.setVisibility(View.VISIBLE);
            mNoChallengesView.setText(mChallengeState.getNoChallengesMsg());
        }
    }

    @NonNull
    @Override
    public ChallengeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.challenge_item_layout, parent, false);
        return new ChallengeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChallengeViewHolder holder, int position,
                                 @NonNull Challenge challenge) {
        holder.setChallenge(challenge);
    }

    public class ChallengeViewHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mNicknameView;
        TextView mEpisodeView;
        TextView mDeadlineView;

        ChallengeViewHolder(@NonNull View itemView) {
            super(itemView);
            mView = itemView;
            mNicknameView = mView.findViewById(R.id.challenge_friend_nickname);
            mEpisodeView = mView.findViewById(R.id.challenge_episode);
            mDeadlineView = mView.findViewById(R.id.challenge_deadline);
        }

        void setChallenge(Challenge challenge) {
            // e.g. "Lost S01E05"
            Episode episode = challenge.goalEpidose;
            // Numbers 0 to 9 get a leading zero and larger ones are shown as they are, so season
            // 12, episode 3 gives "S12E03".
            String episodeText = challenge.goalSmallSeries.name
                    + " S" + (episode.airedSeason <= 9 ? "0" : "") + episode.airedSeason
                    + "E" + (episode.airedEpisodeNumber <= 9 ? "0" : "") + episode.airedEpisodeNumber;
            mEpisodeView.setText(episodeText);

            // Same date format as ChallengeActivity's deadline.
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy", Locale.US);
            // deadLine holds epoch milliseconds; SimpleDateFormat uses the device's default time
            // zone.
            mDeadlineView.setText("Deadline: " + sdf.format(new Date(challenge.deadLine)));

            // The friend is the other side of the challenge; when the signed-in user is not part
            // of it, the challenged user is shown.
            boolean isChallenged = FirebaseUtils.isConnectedUser(challenge.challengedId);
            // Signed in as the challenged user, isChallenged is true and the challenger's document
            // is read; signed in as the challenger, the challenged user's document is read.
            String friendId = isChallenged ? challenge.challengerId : challenge.challengedId;

            // Clears a nickname left over from a recycled row before the asynchronous read fills
            // it in.
            mNicknameView.setText("");
            FirebaseUtils.getDatabaseUsersRef().document(friendId).get().addOnCompleteListener(task -> {
                // On a failed read or a missing user document the nickname stays empty and no
                // click listener is set here.
                if (!task.isSuccessful())
                    return;

                User friend = task.getResult().toObject(User.class);
                if (friend == null)
                    return;

                mNicknameView.setText(friend.nickname);

                // The challenged side's nickname: the signed-in user's own, from CacheManager,
                // which must already hold the user; otherwise the friend's.
                String challengedNickname = isChallenged
                        ? CacheManager.getInstance().user.nickname : friend.nickname;

                // Set only after the read, because the intent needs the challenged nickname worked
                // out above.
                mView.setOnClickListener(v -> {
                    Context context = mView.getContext();
                    Intent intent = new Intent(context, ChallengeActivity.class);
                    // Each user keeps a copy of the challenge under the same id; the challenger's
                    // copy is read when the signed-in user is the challenger, else the challenged
                    // user's copy.
                    String idToLook = FirebaseUtils.isConnectedUser(challenge.challengerId)
                            ? challenge.challengerId : challenge.challengedId;
                    intent.putExtra("idToLook", idToLook);
                    intent.putExtra("challengeId", challenge.id);
                    intent.putExtra("challengedNickname", challengedNickname);
                    context.startActivity(intent);
                });
            });
        }
    }
}
