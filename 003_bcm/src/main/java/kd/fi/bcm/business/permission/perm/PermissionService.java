/*
 * Declares per-user member permission checks for one dimension entity in four shapes over the same
 * levels (none, read, write and their pairings): all-of checks on a collection, the matching
 * subset, query filters, and single-member tests. The id-based and number-based variants mirror
 * each other. getDimPermSet exposes the raw data behind them: a default level plus the member ids
 * for each level.
 */
package kd.fi.bcm.business.permission.perm;

import java.util.Collection;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * @description 维度权限控制服务
 */
public interface PermissionService {

	/**
	 * Each isAll method answers for the whole collection at once, giving one boolean rather than a
	 * per-member result.
	 */
	boolean isAllNoPerm(Long userId, String entityNum, Collection<Long> memberIds);

	boolean isAllReadPerm(Long userId, String entityNum, Collection<Long> memberIds);

	boolean isAllWritePerm(Long userId, String entityNum, Collection<Long> memberIds);

	boolean isAllReadOrWritePerm(Long userId, String entityNum, Collection<Long> memberIds);

	boolean isAllNoOrReadPerm(Long userId, String entityNum, Collection<Long> memberIds);

	// 该用户下,某一维度匹配对应权限的成员集合
	Set<Long> matchNoPermMembers(Long userId, String entityNum, Collection<Long> memberIds);

	Set<Long> matchReadPermMembers(Long userId, String entityNum, Collection<Long> memberIds);

	Set<Long> matchWritePermMembers(Long userId, String entityNum, Collection<Long> memberIds);

	Set<Long> matchReadOrWritePermMembers(Long userId, String entityNum, Collection<Long> memberIds);

	Set<Long> matchNoOrReadPermMembers(Long userId, String entityNum, Collection<Long> memberIds);

	/**
	 * The filter methods return a QFilter instead of loading members, so the permission test can
	 * be joined into a caller's own query.
	 */
	QFilter getNoPermFilter(Long userId, String entityNum, String memberNum);

	QFilter getReadPermFilter(Long userId, String entityNum, String memberNum);

	QFilter getWritePermFilter(Long userId, String entityNum, String memberNum);

	QFilter getReadOrWritePermFilter(Long userId, String entityNum, String memberNum);

	/**
	 * Takes an explicit id set instead of a field name, unlike the other filter methods.
	 */
	QFilter getHasPermFilterIncludeIds(Long userId, String entityNum, Set<Long> ids);

	QFilter getNoOrReadPermFilter(Long userId, String entityNum, String memberNum);

	// Num
	Set<String> matchNoPermMembersByNum(Long userId, String entityNum, Collection<String> memberNums);

	Set<String> matchReadPermMembersByNum(Long userId, String entityNum, Collection<String> memberNums);

	Set<String> matchWritePermMembersByNum(Long userId, String entityNum, Collection<String> memberNums);

	Set<String> matchReadOrWritePermMembersByNum(Long userId, String entityNum, Collection<String> memberNums);

	Set<String> matchNoOrReadPermMembersByNum(Long userId, String entityNum, Collection<String> memberNums);

	boolean existsNoPermMember(Long userId);

	/**
	 * Takes no user id, unlike every other method here.
	 */
	boolean isAdmin();

	// ID
	boolean hasWritePerm(Long userId, Long memberId);

	boolean hasReadPerm(Long userId, Long memberId);

	boolean hasNoPerm(Long userId, Long memberId);

	boolean hasNoOrReadPerm(Long userId, Long memberId);

	boolean hasWriteOrReadPerm(Long userId, Long memberId);

	// 获取一个维度的权限控制数据：默认权限及各权限对应的维度成员ID
	PermPackageList getDimPermSet(Long userId);
}
