/*
 * Supplies the CRUD and counting operations shared by the document managers, each delegating to
 * the repository that the subclass returns from getRepository. Lookups come in two forms: find
 * returns null for a missing id, while getDocument throws NotFoundException.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.documents.BaseDocument;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.exceptions.NotFoundException;
import com.pelvora.wnam.repository.BaseRepository;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

public abstract class BaseManager<T extends BaseDocument>
{
	public static final String UTF_8 = "UTF-8";

	protected Logger log = LoggerFactory.getLogger(getClass());

	public abstract BaseRepository<T> getRepository();

	public Collection<T> findAll()
	{
		return getRepository().findAll();
	}

	public T find(String id)
	{
		return getRepository().findById(id).orElse(null);
	}

	public Iterable<T> findAll(Iterable<String> ids)
	{
		return getRepository().findAllById(ids);
	}

	public T getDocument(String id) throws NotFoundException
	{
		T t = find(id);

		if (t == null) {
			throw new NotFoundException("Object by id " + id + " not found");
		}
		
		return t;
	}

	public Page<T> find(Pageable page)
	{
		return getRepository().findAll(page);
	}

	public Collection<T> findAll(Sort sort)
	{
		return getRepository().findAll(sort);
	}

	public void deleteAll()
	{
		getRepository().deleteAll();
	}

	/**
	 * BClientManager overrides this to check for children first; here the id is deleted with no
	 * check.
	 */
	public void remove(String id) throws DependException
	{
		getRepository().deleteById(id);
	}

	public void remove(T t) throws DependException
	{
		log.debug("Delete object " + t);
		getRepository().delete(t);
	}

	/**
	 * Saves with no existence check, so it both inserts and overwrites.
	 */
	public T update(T t)
	{
		return getRepository().save(t);
	}

	public T create(T t)
	{
		// Only an explicit id is checked; a null id goes straight to save. An id that already
		// exists fails with DuplicateKeyException instead of being overwritten.
		if (t.getId() != null) {
			if (getRepository().existsById(t.getId())) {
				throw new DuplicateKeyException("Object with this id already exists");
			}
		}

		return getRepository().save(t);
	}

	public boolean isEmpty()
	{
		return getRepository().count() == 0;
	}

	public long getCount()
	{
		return getRepository().count();
	}
}
