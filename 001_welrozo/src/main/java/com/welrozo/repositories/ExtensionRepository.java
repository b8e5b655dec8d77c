/*
 * Spring Data repository over the extension table, keyed by a Long id. Unlike the other
 * repositories here, it takes @Transactional from javax.transaction.
 */
package com.welrozo.repositories;

import com.welrozo.entities.Extension;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
@Transactional
public interface ExtensionRepository extends CrudRepository<Extension, Long>, JpaSpecificationExecutor<Extension>  {
    @Override
    List<Extension> findAll();
    
    
    List<Extension> findByNumber(String number);

    List<Extension> findByDidNumber(String didNumber);    
    
    @Modifying
	@Query(value = "DELETE FROM extension", nativeQuery = true)
	int deleteExtensions();
    
    /**
     * Resets extensions held in availability state 1 back to 0 and clears their epoch, returning
     * the number of rows changed. Example: epoch 500 and expiry 30 give 530, so the row resets
     * when currentEpoch is 531.
     */
    @Modifying
    @Query(value = "update extension set  AVAILABILITY_STATE_EPOCH = 0 , AVAILABILITY_STATE  = 0 WHERE AVAILABILITY_STATE = 1 and AVAILABILITY_STATE_EPOCH  + :expiry < :currentEpoch", nativeQuery = true)
    int updateExtensionState(int expiry, long currentEpoch);
    
    /**
     * Fetches every extension whose number is in the list in one query. Numbers with no row are
     * simply absent from the result.
     */
    @Query(value = """
    		select * from extension where number in (:numbers)""", nativeQuery = true)
    List<Extension> getBLF(@Param("numbers") List<String> numbers);

	/**
	 * Matches both the registration IP and the port exactly.
	 */
	@Query(value = """
			select * from extension where REGISTRATIONIP = :registeredIp and REGISTRATION_PORT =:registeredPort""" , nativeQuery = true)
	List<Extension> findByIpAndPort(String registeredIp, int registeredPort);
}
