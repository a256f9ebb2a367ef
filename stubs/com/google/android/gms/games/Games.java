// A stand-in for the Google Play Games service: it keeps each leaderboard's best score and the
// unlocked achievements in memory, and its screens are Intents naming what they would show.
package com.google.android.gms.games;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Games
{
	public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

	public static class Leaderboards
	{
		public static final Map<String, Long> bestScores = new HashMap<String, Long>();

		public static synchronized void submitScore(GoogleApiClient client, String boardId, long score)
		{
			Long best = bestScores.get(boardId);
			if (best == null || score > best)
				bestScores.put(boardId, score);
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String boardId)
		{
			return new Intent(ACTION_SHOW_LEADERBOARD, Uri.parse("playgames:leaderboard/" + boardId));
		}
	}

	public static class Achievements
	{
		public static final Set<String> unlocked = new LinkedHashSet<String>();

		public static synchronized void unlock(GoogleApiClient client, String id)
		{
			unlocked.add(id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_ACHIEVEMENTS, Uri.parse("playgames:achievements"));
		}
	}
}
