/*
 * Pairs the follow list with the follower list, each as FollowInfo entries.
 */
package jp.co.solnevan.android.apps.nailap.model;

/**
 * フォロー、フォロワーのデータ
 *
 */
public final class Follow {

	public FollowInfo[] follow;
	public FollowInfo[] follower;

}
