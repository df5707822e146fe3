/*
 * Lists the three outcomes a leaderboard upload can have, each paired with a fixed integer code
 * that getCode returns.
 */
package com.aldelor.app.LeaderboardUploadStatus;

public enum LeaderboardUploadStatus
{
    kSuccess(0), kFailure(1), kPending(2);

    private int code;

    private LeaderboardUploadStatus(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
