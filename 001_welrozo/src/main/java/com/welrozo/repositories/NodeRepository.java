/*
 * Spring Data repository for NodeConfiguration rows, keyed by a Long id. findAll is narrowed to
 * return a List rather than an Iterable.
 */
package com.welrozo.repositories;

import com.welrozo.entities.NodeConfiguration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public interface NodeRepository extends CrudRepository<NodeConfiguration, Long>, JpaSpecificationExecutor<NodeConfiguration> {

	@Override
	List<NodeConfiguration> findAll();

	/**
	 * Derived query that returns every row whose serverCode equals the argument.
	 */
	List<NodeConfiguration> findByServerCode(String serverCode);
	
}
