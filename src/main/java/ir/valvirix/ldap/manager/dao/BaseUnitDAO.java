package ir.valvirix.ldap.manager.dao;

import ir.valvirix.ldap.manager.entity.DataAccessException;
import ir.valvirix.ldap.manager.entity.Unit;

import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.SortControl;

/**
 * Base DAO interface for {@link Unit}.
 * It defines methods for basic operations needed.
 * 
 * @param <T> Data type extends Unit class
 */
public interface BaseUnitDAO<T extends Unit> {
	
	/**
     * Check if entity exists in ldap server.
     *
     * @param entity
     * @return true if the entity exists in the LDAP directory.
     * @throws DataAccessException
     */
    boolean exists(T entity) throws DataAccessException;

    /**
     * find an entity in ldap server. give dn of the entity and this method will get the attributes of the unit.
     *
     * @param dn - The DN of required entity
     * @return An {@link Attributes} of the entity with the given DN.
     * @throws DataAccessException
     */
    Attributes attributes(String dn) throws DataAccessException;

    /**
     * find and fetch an entity in ldap server. give dn or cn of the entity and this method will get the attributes of the unit and create a {@link Unit} object.
     *
     * @param dn - The DN of required entity
     * @return A {@link Unit} object of the fetched persistent entity
     * @throws DataAccessException
     */
    T fetch(String dn) throws DataAccessException;

    /**
     * Create the entity in the ldap server.
     *
     * @param entity which contains attributes.
     * @throws DataAccessException
     */
    void create(T entity) throws DataAccessException;

    /**
     * Remove the entity from ldap server.
     *
     * @param entity which contains attributes.
     * @throws DataAccessException
     */
    void remove(T entity) throws DataAccessException;

    /**
     * modify the entity in the ldap server.
     *
     * @param entity which contains attributes
     * @param mods modifications to apply
     * @throws DataAccessException
     */
    void modify(T entity, ModificationItem[] mods) throws DataAccessException;

    /**
     * Find differentiate values of two {@link Unit} object. old and new
     *
     * @param oldEntity which contains attributes.
     * @param newEntity which contains attributes.
     * @return A {@link ModificationItem} array
     */
    ModificationItem[] diff(T oldEntity, T newEntity);

    /**
     * Runs search on the ldap server with a {@link String} type query as DN.
     * If the query is a CN, generates a DN and searches for exact matches.
     *
     * @param query which contains dn or cn of the entity
     * @return A list of entities (maybe a list with size 1 or 0)
     * @throws DataAccessException
     */
    List<T> find(String query) throws DataAccessException;

    /**
     * Runs search on the ldap server with the provided query (DN or CN).
     * If the query is a CN, generates a DN and searches for exact matches.
     *
     * @param query which contains dn or cn of entity to search
     * @param args
     * @return list of entities which matched the given query parameters
     * @throws DataAccessException
     */
    List<T> find(String query, String... args) throws DataAccessException;

    /**
     * Runs search on the ldap server with the provided query (DN or CN).
     * If the query is a CN, generates a DN and searches for exact matches.
     *
     * @param query
     * @param sortControl
     * @param args
     * @return list of entities which matched the given query parameters
     * @throws DataAccessException
     */
    List<T> find(String query, SortControl sortControl, String... args) throws DataAccessException;

}
