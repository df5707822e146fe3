/*
 * Keeps the signed-in player, the unlocked achievement IDs and the best score for each leaderboard
 * in memory. SignIn takes the player from the sign-in screen's result Intent. Unlocks and
 * submissions need a signed-in player and a non-empty ID, and their results reach the listener
 * later through a post to the main looper.
 */
package stubs.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the platform's games service (player sign-in, achievements, leaderboards), in
 * memory. Its screens are Intents with actions of their own; the achievements and leaderboard
 * screens carry what they would show. Submissions and unlocks answer later on the main thread,
 * like the service's own tasks.
 */
public class GameServices
{
	public static final String ACTION_SIGN_IN = "stubs.games.SIGN_IN";
	public static final String ACTION_ACHIEVEMENTS = "stubs.games.ACHIEVEMENTS";
	public static final String ACTION_LEADERBOARD = "stubs.games.LEADERBOARD";
	public static final String ACTION_ALL_LEADERBOARDS = "stubs.games.ALL_LEADERBOARDS";
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_NAME = "name";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_UNLOCKED = "unlocked";
	public static final String EXTRA_SCORE = "score";

	/**
	 * What the service's screens return when the player signed out there.
	 */
	public static final int RESULT_SIGNED_OUT = 10001;

	public interface Listener
	{
		void OnResult(boolean bSuccess);
	}

	private final Handler m_Handler = new Handler(Looper.getMainLooper());
	private final Map<String, Long> m_BestScores = new HashMap<String, Long>();
	private final ArrayList<String> m_Unlocked = new ArrayList<String>();
	private String m_sPlayerID = null;
	private String m_sPlayerName = null;
	private String m_sPlayerEmail = null;

	public boolean IsAvailable()
	{
		return true;
	}

	public Intent GetSignInIntent()
	{
		return new Intent(ACTION_SIGN_IN);
	}

	/**
	 * Signs in the player the sign-in screen returned with RESULT_OK.
	 */
	public boolean SignIn(int nResultCode, Intent data)
	{
		if (nResultCode != Activity.RESULT_OK || data == null || data.getStringExtra(EXTRA_ID) == null)
		{
			return false;
		}

		m_sPlayerID = data.getStringExtra(EXTRA_ID);
		m_sPlayerName = data.getStringExtra(EXTRA_NAME);
		m_sPlayerEmail = data.getStringExtra(EXTRA_EMAIL);
		return true;
	}

	public void SignOut()
	{
		m_sPlayerID = null;
		m_sPlayerName = null;
		m_sPlayerEmail = null;
	}

	public boolean IsSignedIn()
	{
		return m_sPlayerID != null;
	}

	public String GetPlayerID()
	{
		return m_sPlayerID;
	}

	public String GetPlayerName()
	{
		return m_sPlayerName;
	}

	public String GetPlayerEmail()
	{
		return m_sPlayerEmail;
	}

	public void UnlockAchievement(String sID, Listener listener)
	{
		boolean bSuccess = IsSignedIn() && !sID.isEmpty();
		if (bSuccess && !m_Unlocked.contains(sID))
		{
			m_Unlocked.add(sID);
		}
		Answer(listener, bSuccess);
	}

	public void SubmitScore(String sID, long lScore, Listener listener)
	{
		boolean bSuccess = IsSignedIn() && !sID.isEmpty();
		if (bSuccess && (!m_BestScores.containsKey(sID) || m_BestScores.get(sID) < lScore))
		{
			m_BestScores.put(sID, lScore);
		}
		Answer(listener, bSuccess);
	}

	public void ResetAchievements()
	{
		m_Unlocked.clear();
	}

	public Intent GetAchievementsIntent()
	{
		return new Intent(ACTION_ACHIEVEMENTS).putStringArrayListExtra(EXTRA_UNLOCKED, new ArrayList<String>(m_Unlocked));
	}

	public Intent GetLeaderboardIntent(String sID)
	{
		return new Intent(ACTION_LEADERBOARD).putExtra(EXTRA_ID, sID).putExtra(EXTRA_SCORE, m_BestScores.get(sID));
	}

	public Intent GetAllLeaderboardsIntent()
	{
		return new Intent(ACTION_ALL_LEADERBOARDS);
	}

	private void Answer(final Listener listener, final boolean bSuccess)
	{
		m_Handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.OnResult(bSuccess);
			}
		});
	}
}
