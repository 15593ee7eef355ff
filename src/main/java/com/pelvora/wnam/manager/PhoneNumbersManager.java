/*
 * Maps phone numbers to mobile operators and countries. At startup init starts a background thread
 * which, when fewer than 50000 ranges are stored, imports a CSV file of number ranges and three
 * hardcoded sets into the repositories, then builds in-memory caches of ranges per prefix and
 * operators per id. Meanwhile the calling thread loads a JSON map of dialing codes to country
 * names. findByPhoneNumber cleans a number and splits it into a prefix and a remainder. It then
 * searches the range cache, and if that finds nothing it falls back to the longest matching
 * dialing code.
 */
package com.pelvora.wnam.manager;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelvora.wnam.documents.PhoneNumbers;
import com.pelvora.wnam.documents.PhoneOperator;
import com.pelvora.wnam.repository.PhoneNumbersRepository;
import com.pelvora.wnam.repository.PhoneOperatorRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class PhoneNumbersManager extends BaseManager<PhoneNumbers> implements Runnable {

	@Autowired
	private PhoneNumbersRepository repository;

	@Autowired
	private PhoneOperatorRepository operatorRepository;

	@Autowired
	private AppParameterManager env;

	@Autowired(required = false)
	private ApplicationContext appContext;

	/**
	 * Dialing code to country name, filled by loadCountries; its keys are also kept sorted in
	 * codes.
	 */
	private final Map<String, String> cache = new HashMap<>();

	/**
	 * Same keys as cache, sorted lexicographically so getCountry can binary-search them.
	 */
	private final List<String> codes = new ArrayList<>();

	/**
	 * Prefix to its number ranges; replaced whole by loadCache and volatile so lookups on other
	 * threads see the finished map; empty until the background load ends.
	 */
	private volatile Map<String, List<Period>> phoneCache = new HashMap<>();

	/**
	 * Operator id to operator, rebuilt together with phoneCache.
	 */
	private volatile Map<String, PhoneOperator> operatorCache = new HashMap<>();

	@Override
	public PhoneNumbersRepository getRepository() {
		return repository;
	}

	/**
	 * Clears both stored collections but not the in-memory caches, which keep their old content
	 * until loadCache runs again.
	 */
	@Override
	public void deleteAll() {
		repository.deleteAll();
		operatorRepository.deleteAll();
	}

	/**
	 * A present load_phones value other than true skips both the background import and the country
	 * file; an absent value loads both.
	 */
	@PostConstruct
	void init() {
		String loadPhones = env.getProperty("load_phones");
		if (loadPhones != null && !Boolean.parseBoolean(loadPhones)) {
			return;
		}

		// The range import runs off the startup thread, so lookups made before it finishes find no
		// operator and fall back to the country table.
		Thread thread = new Thread(this, "PhoneNumbersManager");
		thread.start();

		try {
			// Loaded synchronously, so the country tables are ready once init returns.
			Resource resource = appContext.getResource("classpath:phones_countries.json");
			loadCountries(resource.getInputStream());
		} catch (IOException e) {
			log.error("Error load countries file", e);
		}
	}

	/**
	 * Seeds one region's operators and their ranges under five-digit prefixes that include the
	 * country code, matching how findByPhoneNumber cuts numbers starting with 375; the seven-digit
	 * bounds fit the remainder left after those five digits.
	 */
	private void addBelorussianOperators() {
		String region = "Республика Беларусь";
		
		PhoneOperator beltelecom = new PhoneOperator("Белтелеком (Максифон)", region);
		operatorRepository.save(beltelecom);

		PhoneOperator life = new PhoneOperator("life:)", region);
		operatorRepository.save(life);

		PhoneOperator velcom = new PhoneOperator("Velcom", region);
		operatorRepository.save(velcom);

		PhoneOperator mts = new PhoneOperator("МТС", region);
		operatorRepository.save(mts);

		PhoneOperator velcom_dialog = new PhoneOperator("Velcom/Diallog", region);
		operatorRepository.save(velcom_dialog);

		PhoneOperator velcom_privet = new PhoneOperator("Velcom (ПРИВЕТ)", region);
		operatorRepository.save(velcom_privet);

		PhoneNumbers pn;
		pn = new PhoneNumbers("37524", "0000000", "9999999", beltelecom);
		repository.save(pn);

		pn = new PhoneNumbers("37525", "0000000", "9999999", life);
		repository.save(pn);

		// Prefix 37529 is split by the first digit of the remainder, and findFromCache returns the
		// first stored range that contains the number.
		pn = new PhoneNumbers("37529", "1000000", "1999999", velcom);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "2000000", "2999999", mts);
		repository.save(pn);
 		
		pn = new PhoneNumbers("37529", "3000000", "3999999", velcom);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "4000000", "4999999", velcom_dialog);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "5000000", "5999999", mts);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "6000000", "6999999", velcom);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "7000000", "7999999", mts);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "8000000", "8999999", mts);
		repository.save(pn);

		pn = new PhoneNumbers("37529", "9000000", "9999999", velcom_privet);
		repository.save(pn);

		pn = new PhoneNumbers("37533", "0000000", "9999999", mts);
		repository.save(pn);

		pn = new PhoneNumbers("37544", "0000000", "9999999", velcom);
		repository.save(pn);

		log.debug("Loaded Belorussian operators");
	}

	/**
	 * Prefixes here are three digits without the country code, matching what findByPhoneNumber
	 * takes from a number starting with 77: 77011234567 gives prefix 701 and remainder 1234567.
	 */
	private void addKazOperators() {
		String region = "Казахстан";

		PhoneOperator altel = new PhoneOperator("АЛТЕЛ", region);
		operatorRepository.save(altel);

		PhoneOperator ksell = new PhoneOperator("Кселл", region);
		operatorRepository.save(ksell);

		PhoneOperator kartel = new PhoneOperator("КаР-Тел", region);
		operatorRepository.save(kartel);

		PhoneOperator mobailtelecom = new PhoneOperator("Мобайл Телеком-Сервис", region);
		operatorRepository.save(mobailtelecom);

		PhoneOperator kazahtelecom = new PhoneOperator("Казахтелеком", region);
		operatorRepository.save(kazahtelecom);

		PhoneOperator nursat = new PhoneOperator("Нурсат", region);
		operatorRepository.save(nursat);

		PhoneOperator apha = new PhoneOperator("Арна", region);
		operatorRepository.save(apha);

		PhoneOperator daytelecom = new PhoneOperator("2 Day Telecom", region);
		operatorRepository.save(daytelecom);

		PhoneNumbers pn;
		pn = new PhoneNumbers("700", "0000000", "9999999", altel);
		repository.save(pn);

		pn = new PhoneNumbers("701", "0000000", "9999999", ksell);
		repository.save(pn);

		pn = new PhoneNumbers("702", "0000000", "9999999", ksell);
		repository.save(pn);

		pn = new PhoneNumbers("705", "0000000", "9999999", kartel);
		repository.save(pn);

		pn = new PhoneNumbers("707", "0000000", "9999999", mobailtelecom);
		repository.save(pn);

		pn = new PhoneNumbers("708", "0000000", "9999999", altel);
		repository.save(pn);

		pn = new PhoneNumbers("747", "0000000", "9999999", mobailtelecom);
		repository.save(pn);

		pn = new PhoneNumbers("750", "0000000", "9999999", kazahtelecom);
		repository.save(pn);

		pn = new PhoneNumbers("751", "0000000", "9999999", kazahtelecom);
		repository.save(pn);

		pn = new PhoneNumbers("760", "0000000", "9999999", kazahtelecom);
		repository.save(pn);

		pn = new PhoneNumbers("761", "0000000", "9999999", kazahtelecom);
		repository.save(pn);

		pn = new PhoneNumbers("762", "0000000", "9999999", nursat);
		repository.save(pn);

		pn = new PhoneNumbers("763", "0000000", "9999999", apha);
		repository.save(pn);

		pn = new PhoneNumbers("764", "0000000", "9999999", daytelecom);
		repository.save(pn);

		pn = new PhoneNumbers("771", "0000000", "9999999", kartel);
		repository.save(pn);

		pn = new PhoneNumbers("775", "0000000", "9999999", ksell);
		repository.save(pn);

		pn = new PhoneNumbers("776", "0000000", "9999999", kartel);
		repository.save(pn);

		pn = new PhoneNumbers("777", "0000000", "9999999", kartel);
		repository.save(pn);

		pn = new PhoneNumbers("778", "0000000", "9999999", ksell);
		repository.save(pn);

		log.debug("Loaded Kazakhstan operators");
	}

	/**
	 * All ranges share prefix 998, the three digits findByPhoneNumber keeps for such numbers, with
	 * nine-digit bounds: 998901234567 leaves 901234567, which lies between 900000000 and
	 * 919999999.
	 */
	private void addUzOperators() {
		String region = "Узбекистан";

		PhoneOperator ums = new PhoneOperator("UMS", region);
		operatorRepository.save(ums);

		PhoneOperator beeline = new PhoneOperator("Beeline UZ", region);
		operatorRepository.save(beeline);

		PhoneOperator ucell = new PhoneOperator("Ucell", region);
		operatorRepository.save(ucell);

		PhoneOperator uzmobile = new PhoneOperator("Uzmobile", region);
		operatorRepository.save(uzmobile);

		PhoneOperator perfectum = new PhoneOperator("Perfectum Mobile", region);
		operatorRepository.save(perfectum);

		PhoneNumbers pn = new PhoneNumbers("998", "970000000", "979999999", ums);
		repository.save(pn);

		pn = new PhoneNumbers("998", "900000000", "919999999", beeline);
		repository.save(pn);

		pn = new PhoneNumbers("998", "930000000", "949999999", ucell);
		repository.save(pn);

		pn = new PhoneNumbers("998", "950000000", "959999999", uzmobile);
		repository.save(pn);

		pn = new PhoneNumbers("998", "980000000", "989999999", perfectum);
		repository.save(pn);

		pn = new PhoneNumbers("998", "990000000", "999999999", uzmobile);
		repository.save(pn);

		log.debug("Loaded Uzbekistan operators");
	}

	/**
	 * The count check keeps a database already holding at least 50000 ranges from being seeded
	 * again. Below that, the CSV and all hardcoded sets are saved. loadCache runs in both cases,
	 * and any exception is only logged, leaving the caches as they were.
	 */
	@Override
	public void run() {
		try {
			if (repository.count() < 50000) {
				try {
					Resource resource = appContext.getResource("classpath:DEF-9x.csv");
					try (BufferedReader rd = new BufferedReader(new InputStreamReader(resource.getInputStream(), "windows-1251"))) {
						loadNumbers(rd);
					}
				} catch (Exception e) {
					// A missing or unreadable CSV is only logged, so the hardcoded sets are still
					// added.
					log.debug("Failed to load DEF codes from file, error: " + e.getMessage());
				}

				addBelorussianOperators();

				addKazOperators();

				addUzOperators();
			}

			loadCache();

		} catch (Exception e) {
			log.error(e.toString());
		}
	}

	/**
	 * Reads semicolon-separated lines: column 0 is the prefix, 1 and 2 the range bounds, 4 the
	 * operator name and 5 the region. Column 3 is not read, and lines with fewer than six columns
	 * are skipped. Each row is saved on its own.
	 */
	private void loadNumbers(BufferedReader reader) throws IOException {
		log.info("Start load phone numbers...");

		Map<String, PhoneOperator> operators = new HashMap<>();

		String line;
		int count = 0;
		while ((line = reader.readLine()) != null) {
			String[] columns = line.trim().split(";");
			if (columns.length < 6) {
				continue;
			}
			String code = columns[0].trim();
			String from = columns[1].trim();
			String until = columns[2].trim();
			String operatorName = columns[4].trim();
			String region = columns[5].trim();

			// Operators are deduplicated within one call by name joined with region, so each
			// distinct pair is saved once and its rows share that instance.
			PhoneOperator operator = operators.get(operatorName + region);
			if (operator == null) {
				operator = new PhoneOperator(operatorName, region);
				operatorRepository.save(operator);

				operators.put(operatorName + region, operator);
			}

			PhoneNumbers phoneNumbers = new PhoneNumbers(code, from, until, operator);
			count++;
			repository.save(phoneNumbers);
		}

		log.info("Loaded {} phoneNumbers.", count);
	}

	/**
	 * Expects a flat JSON object from code to country name, with unknown properties ignored.
	 * Entries add to what is already cached, and codes is re-sorted after each call.
	 */
	void loadCountries(InputStream in) throws IOException {
		ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		@SuppressWarnings("unchecked")
		Map<String, String> countries = mapper.readValue(new InputStreamReader(in, StandardCharsets.UTF_8), HashMap.class);
		cache.putAll(countries);
		codes.addAll(countries.keySet());
		Collections.sort(codes);

		log.debug("Phones countries cache load: " + cache.size());
	}

	/**
	 * Builds both maps locally and swaps them in at the end, so a reader never sees a half-filled
	 * map. Each range keeps only the operator id, which is resolved through operatorCache at
	 * lookup time.
	 */
	private void loadCache() {
		Map<String, List<Period>> cache = new HashMap<>();
		for (PhoneNumbers p : repository.findAll()) {
			List<Period> list = cache.computeIfAbsent(p.getCode(), k -> new ArrayList<>());
			list.add(new Period(p.getFrom(), p.getUntil(), p.getOperator().getId()));
		}
		this.phoneCache = cache;

		Map<String, PhoneOperator> operators = new HashMap<>();
		for (PhoneOperator operator : operatorRepository.findAll()) {
			operators.put(operator.getId(), operator);
		}
		this.operatorCache = operators;

		log.debug("Phone cache is loaded: {} prefixes, {} operators", phoneCache.size(), operatorCache.size());
	}

	/**
	 * Scans the prefix's ranges in load order and returns the first that contains the number.
	 * Returns null if the prefix is unknown, no range matches, or the id is absent from
	 * operatorCache.
	 */
	private PhoneOperator findFromCache(String code, String number) {
		List<Period> list = phoneCache.get(code);
		if (list != null) {
			for (Period p : list) {
				if (p.isIncluded(number)) {
					return operatorCache.get(p.getOperator());
				}
			}
		}

		return null;
	}

	/**
	 * Strips a leading plus and removes spaces, commas, hyphens and parentheses, so +375 (29)
	 * 123-45-67 becomes 375291234567.
	 */
	public PhoneOperator findByPhoneNumber(String phone) {
		phone = phone.trim();
		if (phone.startsWith("+")) {
			phone = phone.substring(1).trim();
		}
		phone = phone.replaceAll("[ ,\\-)(]", "");

		// Anything shorter than ten characters after cleanup gets null with no country lookup.
		if (phone.length() < 10) {
			return null;
		}

		String code = null, number = null;
		// Numbers starting with 79 or 77 drop the leading 7 and keep the next three digits as
		// prefix: 79161234567 gives 916 and 1234567.
		if (phone.startsWith("79") || phone.startsWith("77")) {
			code = phone.substring(1, 4).trim();
			number = phone.substring(4).trim();
		} else

		if (phone.startsWith("375")) {
			// Here the prefix keeps five digits including the country code: 375291234567 gives
			// 37529 and 1234567.
			code = phone.substring(0, 5).trim();
			number = phone.substring(5).trim();
		} else if (phone.startsWith("998")) {
			code = phone.substring(0, 3).trim();
			number = phone.substring(3).trim();
		}

		PhoneOperator phoneOperator = null;
		if (code != null) {
			phoneOperator = findFromCache(code, number);
		}
		
		// When no range matches, or the number has none of the recognised starts, returns an
		// operator with an empty name whose region is the country name, or null if no dialing code
		// matches.
		if (phoneOperator == null) {
			Country country = getCountry(phone);
			if (country != null) {
				phoneOperator = new PhoneOperator("", country.getName());
			}
		}

		return phoneOperator;
	}

	/**
	 * Case-insensitive substring match against country names, returning the key of the first match
	 * in the map's iteration order, or null.
	 */
	public String findCountryCodeByName(String countryName) {
		countryName = countryName.toLowerCase();
		for (Map.Entry<String, String> entry : cache.entrySet()) {
			if (entry.getValue().toLowerCase().contains(countryName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Cleans the number like findByPhoneNumber but skips the length check and the range cache.
	 */
	public Country findCountry(String phone) {
		phone = phone.trim();
		if (phone.startsWith("+")) {
			phone = phone.substring(1).trim();
		}
		phone = phone.replaceAll("[ ,\\-)(]", "");

		return getCountry(phone);
	}

	Country getCountry(String phone) {
		if (StringUtils.isEmpty(phone)) {
			return null;
		}

		// Binary search in the sorted codes, then walk back through the
		// preceding codes looking for the longest one that prefixes the phone
		int i = Collections.binarySearch(codes, phone);
		// binarySearch returns -(insertion point)-1 when absent, and -1 means the phone sorts
		// before every code.
		if (i < 0) {
			if (i == -1) {
				return null;
			}
			// Steps to the largest code below the phone: with codes 1, 7, 77, 78 and phone
			// 77011234567 the insertion point is 3, i becomes 2, and code 77 matches.
			i = -(i + 2);

			String code = codes.get(i);
			// Stops at the first code with a different first digit, since no earlier code in
			// sorted order can then be a prefix.
			while (phone.charAt(0) == code.charAt(0)) {
				if (phone.startsWith(code)) {
					return new Country(code, cache.get(code));
				}
				
				if (--i < 0) {
					break;
				}
				code = codes.get(i);
			}

			return null;
		}

		// An exact hit means the whole cleaned input equals a code.
		String code = codes.get(i);

		return new Country(code, cache.get(code));
	}

	/**
	 * Resolves the id through operatorCache, so for an unknown id, or before the cache is loaded,
	 * the repository receives null.
	 */
	public List<PhoneNumbers> findByOperator(String operatorId) {
		PhoneOperator operator = operatorCache.get(operatorId);

		return repository.findByOperator(operator);
	}

	/**
	 * Distinct country names from the JSON table, in natural String order.
	 */
	public List<String> getCountries() {
		return cache.values().stream()
				.distinct()
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Built from operatorCache, so it is empty until the background load has finished.
	 */
	public List<String> getRegions() {
		return operatorCache.values().stream()
				.map(PhoneOperator::getRegion)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Queries the repository directly rather than the cache.
	 */
	public List<String> getOperatorsByRegion(String region) {
		return operatorRepository.findByRegion(region).stream()
				.map(PhoneOperator::getName)
				.distinct()
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Id of the operator with exactly this region and name, or null.
	 */
	public String findByOperator(String region, String operator) {
		PhoneOperator phoneOperator = operatorRepository.findByRegionAndName(region, operator);
		return phoneOperator != null ? phoneOperator.getId() : null;
	}

	/**
	 * Collects codes that extend the given one: with codes 7, 77 and 78, input 7 yields 77 and 78
	 * but not 7; order follows the map.
	 */
	public List<String> findCountryCodes(String countryCode) {
		List<String> result = new ArrayList<>();

		for (String k : cache.keySet()) {
			if (k.startsWith(countryCode) && k.length() > countryCode.length()) {
				result.add(k);
			}
		}

		return result;
	}

	/**
	 * One inclusive range of remainders under a prefix, holding the operator id rather than the
	 * operator.
	 */
	private static class Period {
		private final String from;
		private final String until;
		private final String operator;

		public Period(String from, String until, String operator) {
			this.from = from;
			this.until = until;
			this.operator = operator;
		}

		/**
		 * Compares as strings, which matches numeric order only when the number and bounds have
		 * the same length: 1234567 lies between 1000000 and 1999999.
		 */
		private boolean isIncluded(String number) {
			return number.compareTo(from) >= 0 && number.compareTo(until) <= 0;
		}

		public String getOperator() {
			return operator;
		}

	}

}
