/*
 * Spring Data repository over CONTROL_RLU_SERVER, keyed by a Long id. Its derived finders and
 * native queries pick rows by RLU code, by status or by router order.
 */
package com.welrozo.repositories;

import com.welrozo.entities.ControlRluServer;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface ControlRluServerRepository extends CrudRepository<ControlRluServer, Long>, JpaSpecificationExecutor<ControlRluServer> {

	@Override
	List<ControlRluServer> findAll();

	List<ControlRluServer> findByRluCode(String rluCode);

	/**
	 * coalesce lets a null RLU_CODE match an empty rluCode. Only rows whose status is 'master' are
	 * returned.
	 */
	@Query(value = "Select * FROM CONTROL_RLU_SERVER where coalesce(RLU_CODE,'') = :rluCode and coalesce(CURRENT_STATUS,'') = 'master'", nativeQuery = true)
	List<ControlRluServer> findCurrentStatusByRluCode(String rluCode);

	List<ControlRluServer> findAllByCurrentStatus(String currentStatus);

	/**
	 * Returns at most one row: the one with the lowest ROUTER_ID for the code.
	 */
	@Query(value = "Select * FROM CONTROL_RLU_SERVER where coalesce(RLU_CODE,'') = :rluCode order by ROUTER_ID limit 1", nativeQuery = true)
	List<ControlRluServer> findVirtualIpByRluCode(String rluCode);

	/**
	 * Returns the row with the lowest ROUTER_ID, whatever its RLU code.
	 */
	@Query(value = "Select * FROM CONTROL_RLU_SERVER order by ROUTER_ID limit 1", nativeQuery = true)
	List<ControlRluServer> findAnyVirtualIp();

	/**
	 * Returns rows whose priority_holder equals myIp, whose status is 'backup', whose preempt is
	 * true (a null preempt counts as false) and whose epoch plus expiry is below currentEpoch.
	 */
	@Query(value = "Select * FROM CONTROL_RLU_SERVER where coalesce(priority_holder,'') = :myIp and current_status = 'backup' and coalesce(preempt,false) = true and epoch  + :expiry < :currentEpoch", nativeQuery = true)
	List<ControlRluServer> findRLUWithBackupStatus(String myIp, long expiry, long currentEpoch);
}
