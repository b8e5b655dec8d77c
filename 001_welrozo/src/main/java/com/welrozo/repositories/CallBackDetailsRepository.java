/*
 * Spring Data repository over CALL_BACK_DETAILS. The five active-callback finders share one
 * filter: expired is false, NO_OF_TRY is at most maxCallBackTry, and CREATED_ON is no earlier than
 * CURRENT_TIMESTAMP minus noOfOldDayCallBack cast to an integer, with results ordered by id. Rows
 * are retired by setting expired, and two of the updates also set NO_OF_TRY to -1 or -2 to mark
 * which one ran. deleteOldCallBack or deleteAllCallBack removes them later.
 */
package com.welrozo.repositories;

import com.welrozo.entities.CallBackDetails;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface CallBackDetailsRepository extends CrudRepository<CallBackDetails, Long>, JpaSpecificationExecutor<CallBackDetails> {

	@Override
	List<CallBackDetails> findAll();

	/**
	 * Matches the user in either column, so for the same arguments it returns the same rows as
	 * findByToUser and findAnyCallBackByNumber.
	 */
	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE expired = false and NO_OF_TRY <= :maxCallBackTry and  CREATED_ON >= (CURRENT_TIMESTAMP - CAST(:noOfOldDayCallBack AS INTEGER)) and (from_User = :fromUser or to_user =:fromUser) order by id", nativeQuery = true)
	List<CallBackDetails> findByFromUser(String fromUser, int maxCallBackTry, int noOfOldDayCallBack);

	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE expired = false and NO_OF_TRY <= :maxCallBackTry and  CREATED_ON >= (CURRENT_TIMESTAMP - CAST(:noOfOldDayCallBack AS INTEGER)) and (to_User = :toUser or from_User = :toUser) order by id", nativeQuery = true)
	List<CallBackDetails> findByToUser(String toUser, int maxCallBackTry, int noOfOldDayCallBack);

	/**
	 * Direction matters here: only rows from fromUser to toUser match.
	 */
	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE expired = false and NO_OF_TRY <= :maxCallBackTry and  CREATED_ON >= (CURRENT_TIMESTAMP - CAST(:noOfOldDayCallBack AS INTEGER)) and from_User = :fromUser and to_User = :toUser order by id", nativeQuery = true)
	List<CallBackDetails> findFromToCallBack(String fromUser, String toUser, int maxCallBackTry, int noOfOldDayCallBack);	

	/**
	 * Both columns must hold one of the two users, so either direction matches. Example: with A
	 * and B it finds A to B and B to A, and also A to A and B to B.
	 */
	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE expired = false and NO_OF_TRY <= :maxCallBackTry and  CREATED_ON >= (CURRENT_TIMESTAMP - CAST(:noOfOldDayCallBack AS INTEGER)) and ((from_User = :fromUser or from_User = :toUser) and (to_User = :fromUser or to_User = :toUser)) order by id", nativeQuery = true)
	List<CallBackDetails> findAnyCallBackByFromTo(String fromUser, String toUser, int maxCallBackTry, int noOfOldDayCallBack);

	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE expired = false and NO_OF_TRY <= :maxCallBackTry and  CREATED_ON >= (CURRENT_TIMESTAMP - CAST(:noOfOldDayCallBack AS INTEGER)) and (from_User = :number or to_User = :number) order by id", nativeQuery = true)
	List<CallBackDetails> findAnyCallBackByNumber(String number, int maxCallBackTry, int noOfOldDayCallBack);

	@Modifying
	@Query(value = "DELETE FROM CALL_BACK_DETAILS", nativeQuery = true)
	int deleteAllCallBack();
	
	@Modifying
	@Query(value = "DELETE FROM CALL_BACK_DETAILS where id =:id", nativeQuery = true)
	int deleteCallBack(int id);

	/**
	 * Expires every row between the two users, in either direction, except the row with
	 * callBackId. It leaves NO_OF_TRY as it is and also rewrites rows that are already expired.
	 */
	@Modifying
	@Query(value = "UPDATE CALL_BACK_DETAILS SET expired = true where ((from_User = :fromUser or to_User = :fromUser) and (from_User = :toUser or to_User = :toUser)) and call_back_id <> :callBackId", nativeQuery = true)
	int updateOldCallBackByFromUserToUser(String fromUser, String toUser, String callBackId);

	/**
	 * Retires only the still-active rows between the pair, in either direction, setting NO_OF_TRY
	 * to -1 and stamping the update time.
	 */
	@Modifying
	@Query(value = "UPDATE CALL_BACK_DETAILS SET expired = true,NO_OF_TRY = -1,updatettime_Attemptcallback = CURRENT_TIMESTAMP where ((from_User = :fromUser or to_User = :fromUser) and (from_User = :toUser or to_User = :toUser)) and expired = false", nativeQuery = true)
	int updateAllCallBackByFromUserToUser(String fromUser, String toUser);

	/**
	 * Has no filter on expiry, tries or age, so it returns the full history for the number.
	 */
	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE (from_User = :number or to_User = :number) order by id", nativeQuery = true)
	List<CallBackDetails> findAllCallBackByNumber(String number);

	/**
	 * Matches on call_back_id, not id, and returns at most one active row in the list.
	 */
	@Query(value = "Select * FROM CALL_BACK_DETAILS WHERE expired = false and call_back_id = :callBackId limit 1", nativeQuery = true)
	List<CallBackDetails> findByCallId(String callBackId);

	/**
	 * Removes rows older than the window, whether they are expired or not.
	 */
	@Modifying
	@Query(value = "DELETE FROM CALL_BACK_DETAILS where CREATED_ON < (CURRENT_TIMESTAMP - CAST(:keepCallBackFor AS INTEGER)) ", nativeQuery = true)
	int deleteOldCallBack(int keepCallBackFor);

	/**
	 * Works like updateAllCallBackByFromUserToUser but in one direction only, and sets NO_OF_TRY
	 * to -2.
	 */
	@Modifying
	@Query(value = "UPDATE CALL_BACK_DETAILS SET expired = true,NO_OF_TRY = -2,updatettime_Attemptcallback = CURRENT_TIMESTAMP where (from_User = :fromUser and to_User = :toUser) and expired = false", nativeQuery = true)
	int updateDuplicateCallBackByFromUserToUser(String fromUser, String toUser);	
	
}
