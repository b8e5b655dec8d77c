/*
 * Spring Data repository over active_channels, keyed by ChannelKey, that mixes derived finders
 * with native SQL. The purge methods and their matching find methods share one expiry rule: a row
 * qualifies once epoch plus expiry is strictly below currentEpoch, so all three values must be in
 * the same unit. The class-level @Transactional runs each call in a transaction, which the
 * @Modifying statements require.
 */
package com.welrozo.repositories;

import com.welrozo.entities.ActiveChannels;
import com.welrozo.models.ChannelKey;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

//Save Active Channel Records here.
@Repository
@Transactional
public interface ActiveChannelsRepository extends CrudRepository<ActiveChannels, ChannelKey>,JpaSpecificationExecutor<ActiveChannels> {
	@Override
	List<ActiveChannels> findAll();

	/**
	 * Returns the number of rows deleted. Example: epoch 1000 and expiry 60 give 1060, so the row
	 * goes when currentEpoch is 1061 but stays when it is 1060.
	 */
	@Modifying
	@Query(value = "DELETE FROM active_channels WHERE state='Trying' and epoch  + :expiry  <:currentEpoch", nativeQuery = true)
	int deleteTryingChannels(int expiry, long currentEpoch);

	/**
	 * Same rule, applied to rows in state 'early'.
	 */
	@Modifying
	@Query(value = "DELETE FROM active_channels WHERE state='early' and epoch  + :expiry < :currentEpoch", nativeQuery = true)
	int deleteEarlyChannels(int expiry, long currentEpoch);
	
	/**
	 * Same rule, applied to rows marked 'stale'. Until this runs, findIsAnyStaleChannel can still
	 * see them.
	 */
	@Modifying
	@Query(value = "DELETE FROM active_channels WHERE state='stale' and epoch  + :expiry < :currentEpoch", nativeQuery = true)
	int deleteStaleChannels(int expiry, long currentEpoch);

	
	/**
	 * Deletes all rows of the uuid, in both directions and in any state.
	 */
	@Modifying
	@Query(value = "DELETE FROM active_channels WHERE uuid = :uuid", nativeQuery = true)
	int deleteUUID(String uuid);
	
	//Find list of active channels to be displayed on UI. 
	//Removes record which do not have remote contact, trying and stale channels. 
	@Query(value = "Select * FROM active_channels a WHERE COALESCE(a.remote_contact,'') <> '' and a.direction='recipient' and a.state<>'stale' and a.state<>'Trying' and a.group_code = :groupCode order by epoch", nativeQuery = true)
	List<ActiveChannels> findByChannels(String groupCode);
	
	//Find list of active channels for extensions
	//Removes the stale and virtual channels. 
	@Query(value = "Select * FROM active_channels a WHERE a.state<>'stale' and a.virtual <> true and a.entity_number = :entityNumber order by epoch", nativeQuery = true)
	List<ActiveChannels> findActiveChannels(String entityNumber);	
	
	//Find list of active channels for extensions as well as enDid
	//Removes the stale and virtual channels. 
	@Query(value = "Select * FROM active_channels a WHERE a.state<>'stale' and a.virtual <> true and (a.entity_number = :number or a.entity_number = :didNumber) order by epoch", nativeQuery = true)
	List<ActiveChannels> findChannelForExtensionDIDOld(String number, String didNumber);	

	
	//Find last record based on via type from active channels
	@Query(value = "Select * FROM active_channels a WHERE a.via is not null order by epoch desc limit 1", nativeQuery = true)
	Optional<ActiveChannels> findLastVia();

	/**
	 * Uses the same condition as deleteTryingChannels, so a caller can read those rows before
	 * purging them.
	 */
	@Query(value = "Select * FROM active_channels WHERE state='Trying' and epoch  + :expiry  <:currentEpoch", nativeQuery = true)
	List<ActiveChannels> findTryingChannels(int expiry, long currentEpoch);

	@Query(value = "Select * FROM active_channels WHERE state='early' and epoch  + :expiry < :currentEpoch", nativeQuery = true)
	List<ActiveChannels> findEarlyChannels(int expiry, long currentEpoch);

	/**
	 * Derived query that returns every row of the uuid, stale ones included, in no set order.
	 */
	List<ActiveChannels> findByUuid(String uuid);

	/**
	 * An empty list means the uuid has no stale row.
	 */
	@Query(value = "Select * FROM active_channels a WHERE a.state = 'stale' and a.uuid = :uuid", nativeQuery = true)
	List<ActiveChannels> findIsAnyStaleChannel(String uuid);

	/**
	 * Private parks: 'cpp' rows parked by the number, skipping stale and virtual rows, oldest
	 * epoch first.
	 */
	@Query(value = "Select * FROM active_channels a WHERE a.state<>'stale' and a.virtual <> true and a.parked_by = :number and feature_type = 'cpp' order by epoch", nativeQuery = true)
	List<ActiveChannels> findPrivateParkedChannels(String number);

	/**
	 * Public parks: every non-stale, non-virtual 'vpp' row, whoever parked it.
	 */
	@Query(value = "Select * FROM active_channels a WHERE a.state<>'stale' and a.virtual <> true and feature_type = 'vpp' order by epoch", nativeQuery = true)
	List<ActiveChannels> findPublicParkedChannels();

	/**
	 * Confirms the initiator row whose uuid equals callId, storing fromTag as the local tag and
	 * toTag as the remote tag. Stale rows are left untouched, and the method returns the number of
	 * rows changed.
	 */
	@Modifying
	@Query(value = "UPDATE active_channels SET state = 'Confirmed', local_tag = :fromTag, remote_tag = :toTag where uuid =:callId and direction='initiator' and state <>'stale'", nativeQuery = true)
	int updateTagsForInitiator(String fromTag, String toTag,String callId);
	
	/**
	 * Mirrors the initiator update for the recipient row, with the tags swapped. Example: tags f1
	 * and t1 leave the initiator with local f1 and remote t1, and the recipient with local t1 and
	 * remote f1.
	 */
	@Modifying
	@Query(value = "UPDATE active_channels SET state = 'Confirmed', local_tag = :toTag, remote_tag = :fromTag where uuid =:callId and direction='recipient' and state <>'stale'", nativeQuery = true)
	int updateTagsForRecipient(String toTag, String fromTag,String callId);

	/**
	 * Returns 'ph' rows parked by the number in the given slot, skipping stale and virtual rows.
	 */
	@Query(value = "Select * FROM active_channels a WHERE a.state<>'stale' and a.virtual <> true and a.parked_by = :number and feature_type = 'ph' and parking_slot = :slot order by epoch", nativeQuery = true)
	List<ActiveChannels> findParkedConferenceMember(String number, String slot);

	@Query(value = "Select * FROM active_channels WHERE refer_To_Replace = :referToReplace", nativeQuery = true)
	List<ActiveChannels> findReplaceTagOfReferredChannel(String referToReplace);	

	/**
	 * coalesce maps null to an empty string, so rows whose refer_To_Actual_Number is null or empty
	 * are both excluded.
	 */
	@Query(value = "Select * FROM active_channels WHERE coalesce(refer_To_Actual_Number,'') <> '' and uuid = :uuid", nativeQuery = true)
	List<ActiveChannels> findActualNumberForReferredCall(String uuid);

	/**
	 * Left-joins each row to the initiator row of its uuid, so a null remote_Rpid falls back to
	 * the initiator's local_Rpid. An initiator row joins to itself. A row with no initiator keeps
	 * a null value, and a uuid with two initiator rows returns each matching row twice.
	 */
	@Query(value = "Select a.channel_Type,a.source_ip,a.source_port,a.destination_ip,a.destination_port,a.trace_id,a.last_Packet,a.last_PacketIP,a.company,a.department,a.designation,a.accountcode,a.location,a.hangup_Cause,a.billing_sent,a.end_epoch,a.answer_epoch,a.ring_epoch,a.link_call_id,a.call_id,a.entity_user,a.direction,a.entity,a.local_User,a.remote_User,a.local_Tag,a.remote_Tag,a.epoch,a.local_Number,a.remote_Number,a.local_Name,a.remote_Name,\r\n" + 
			"a.state,a.entity_Number,a.update_Type,a.epoch_Date,a.group_Code,a.replace_Tag,a.via,a.hold_State,a.uuid,a.responded_By_Number,a.responded_By_Name,a.topic,a.sub_Topic,\r\n" + 
			"a.is_Single_Leg,a.local_Contact,a.remote_Contact,a.feature_Type,a.parked_By,a.parking_Slot,a.refer_To,a.refer_To_Entity,a.refer_To_Replace,a.refer_To_Actual_Number,\r\n" + 
			"a.virtual,a.local_Rpid,coalesce(a.remote_Rpid,b.local_Rpid) as remote_Rpid\r\n" + 
			"FROM active_channels a left join active_channels b on a.uuid = b.uuid and b.direction = 'initiator' WHERE a.state<>'stale' and a.virtual <> true and (a.entity_number = :number or a.entity_number = :didNumber) order by epoch", nativeQuery = true)
	List<ActiveChannels> findChannelForExtensionDID(String number, String didNumber);

	/**
	 * Same expiry rule as the other purges, but expiry is a long here. It matches 'confirmed' in
	 * any case, as the tag updates above write 'Confirmed'.
	 */
	@Modifying
	@Query(value = "DELETE FROM active_channels WHERE lower(state)='confirmed' and epoch  + :expiry < :currentEpoch", nativeQuery = true)
	int deleteConfirmedChannels(long expiry, long currentEpoch);

}
