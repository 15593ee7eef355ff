/*
 * Stores profiles through BaseManager, adding lookup by name, paged name-like search and a guarded
 * delete.
 */
package com.pelvora.wnam.manager;

import com.pelvora.wnam.Customer;
import com.pelvora.wnam.Profile;
import com.pelvora.wnam.Settings;
import com.pelvora.wnam.exceptions.DependException;
import com.pelvora.wnam.repository.ProfileRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class ProfileManager extends BaseManager<Profile> {

	@Autowired
	private ProfileRepository repository;

	@Autowired
	private CustomerManager customerManager;

	@Autowired
	private SettingsManager settingsManager;

	@Override
	public ProfileRepository getRepository() {
		return repository;
	}

	public Profile findByName(String profileName) {
		return repository.findByName(profileName);
	}

	/**
	 * value goes to the repository's name-like query as given, one page at a time.
	 */
	public Page<Profile> findLike(String value, Pageable pageable) {
		return getRepository().findByNameLike(value, pageable);
	}

	/**
	 * Throws DependException if the profile is the default in settings, checked first, or if any
	 * customer still references it. Only when both checks pass is the base remove called.
	 */
	@Override
	public void remove(Profile profile) throws DependException {

		Settings settings = settingsManager.find();
		if (profile.getId().equals(settings.getDefaultProfileId())) {
			throw new DependException("Нельзя удалить профиль! Профиль установлен по умолчанию.");
		}

		List<Customer> customers = customerManager.findByProfile(profile.getId());
		if (!customers.isEmpty()) {
			throw new DependException("Нельзя удалить профиль! Профиль назначен пользователям.");
		}

		super.remove(profile);
	}

}
