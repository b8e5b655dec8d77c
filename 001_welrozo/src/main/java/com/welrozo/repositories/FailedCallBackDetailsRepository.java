/*
 * Spring Data repository over FAILED_CALL_BACK_DETAILS, keyed by a Long id. It adds one native
 * purge to the inherited CRUD and specification methods.
 */
package com.welrozo.repositories;

import com.welrozo.entities.FailedCallBackDetails;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface FailedCallBackDetailsRepository extends CrudRepository<FailedCallBackDetails, Long>, JpaSpecificationExecutor<FailedCallBackDetails> {

	@Override
	List<FailedCallBackDetails> findAll();

	/**
	 * Deletes rows whose CREATED_ON falls before CURRENT_TIMESTAMP minus keepCallBackFor, the same
	 * rule as the purge in CallBackDetailsRepository, and returns the count deleted.
	 */
	@Modifying
	@Query(value = "DELETE FROM FAILED_CALL_BACK_DETAILS where CREATED_ON < (CURRENT_TIMESTAMP - CAST(:keepCallBackFor AS INTEGER)) ", nativeQuery = true)
	int deleteOldCallBack(int keepCallBackFor);	

}
