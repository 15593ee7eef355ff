/*
 * Holds the application's runtime settings in a Hazelcast replicated map shared across the
 * cluster, and serves them through Spring's PropertyResolver interface. At startup, load takes a
 * cluster lock and fills the map once from the bundled settings2.json defaults. It then overlays
 * the values saved in MongoDB and deletes stored entries that are no longer declared. setProperty
 * checks a new value against the parameter's type and bounds, then writes it to the replicated map
 * and to the repository. The getProperty variants read only the map and convert the stored string
 * to the requested type.
 */
package com.pelvora.wnam.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.pelvora.wnam.documents.AppParameter;
import com.pelvora.wnam.documents.Parameter;
import com.pelvora.wnam.exceptions.WnamException;
import com.pelvora.wnam.repository.AppParameterRepository;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

@Service
public class AppParameterManager extends BaseManager<AppParameter> implements PropertyResolver {

    private final Logger log = LoggerFactory.getLogger(getClass());
    
    @Autowired
    private AppParameterRepository repository;
    
    @Qualifier("hazelcastInstance")
    @Autowired
    private HazelcastInstance hazelcastInstance;
    
    /**
     * Replicated map from key to Parameter, assigned in load. Every read method dereferences it,
     * so they depend on load having run.
     */
    private Map<String, Parameter> parameters;
    
    @PostConstruct
    private void load() {
        // Locking key "parameters_map" lets only one node at a time check and fill the replicated
        // map, so nodes starting together do not both seed it. The finally block releases the lock
        // on the early return and on exceptions too.
        IMap<String, Integer> lockMap = hazelcastInstance.getMap("lock_map");
        lockMap.lock("parameters_map");
        try {
            parameters = hazelcastInstance.getReplicatedMap("parameters_map");
            // если на кластере уже существует данная карта, завершаем выполнение метода, повторная инициализация не требуется
            if (parameters.size() > 0) {
                return;
            }
            ObjectMapper mapper = new ObjectMapper();
            try {
                // A read or parse failure is caught below and logged, and leaves the map empty, so
                // the next node to start tries again. order records each parameter's position in
                // the file, which getParameters sorts by.
                Parameter[] params = mapper.readValue(getClass().getResourceAsStream("/settings2.json"), Parameter[].class);
                int order = 0;
                // все значения параметров устанавливаем в значение по-умолчанию
                for (Parameter p : params) {
                    // Defaults are set first so parameters with no stored value still have one.
                    p.setValue(p.getDef());
                    p.setOrder(order++);
                    parameters.putIfAbsent(p.getKey(), p);
                }
                List<AppParameter> values = getRepository().findAll();
                // для каждого сохранённого в БД параметра
                for (AppParameter v : values) {
                    // Stored documents are keyed by parameter key. The modified Parameter is put
                    // back so the replicated map holds the saved value, change time and principal.
                    Parameter p = parameters.get(v.getId());
                    // если такой параметр есть в перечне настраиваемых параметров
                    if (p != null) {
                        // значение
                        p.setValue(v.getValue());
                        // дата/время последнего изменения
                        p.setChanged(v.getChanged());
                        // имя пользователя кто изменил параметр
                        p.setPrincipal(v.getPrincipal());
                        parameters.put(v.getId(), p);
                    } else {
                        // если хранимый в БД параметр не является допустимым, удаляем его
                        getRepository().delete(v);
                    }
                }
                lockMap.put("parameters_map", 1);
            } catch (IOException e) {
                log.error(e.toString());
            }
        } finally {
            lockMap.unlock("parameters_map");
        }
    }
    
    @Override
    public AppParameterRepository getRepository() {
        return repository;
    }

    public List<Parameter> getParameters() {
        // Returns a new list sorted by the file position recorded in load.
        ArrayList<Parameter> list = new ArrayList<>(parameters.values());
        list.sort(Comparator.comparingInt(Parameter::getOrder));
        return list;
    }
    
    /**
     * An unknown key or an unchanged value returns without saving anything. Range checks run only
     * when max > 0: a string parameter with min 3 and max 10 rejects "ab" (length 2), while max 0
     * disables the check. Integer and float parse errors become a WnamException with the parser's
     * message. A boolean is normalised, so anything but "true" in any case is stored as "false".
     */
    public void setProperty(String key, String value, String principal) throws WnamException {
        Parameter p = parameters.get(key);
        if (p == null || Objects.equals(value, p.getValue())) {
            return;
        }
        // проверяем допустимость передаваемого значения
        if ("string".equals(p.getType())) {
            if (p.getMax() > 0) {
                int l = value == null ? 0 : value.length();
                if (l < p.getMin() || l > p.getMax()) {
                    throw new WnamException(String.format("Длина значения должна быть в пределах от %d до %d", p.getMin(), p.getMax()));
                }
            }
        } else if ("integer".equals(p.getType())) {
            int val;
            try {
                val = Integer.parseInt(value);
            } catch (Exception e) {
                throw new WnamException(e.getMessage());
            }
            if (p.getMax() > 0) {
                if (val < p.getMin() || val > p.getMax()) {
                    throw new WnamException(String.format("Значение должно быть в пределах от %d до %d", p.getMin(), p.getMax()));
                }
            }
        } else if ("float".equals(p.getType())) {
            double val;
            try {
                val = Double.parseDouble(value);
            } catch (Exception e) {
                throw new WnamException(e.getMessage());
            }
            if (p.getMax() > 0) {
                if (val < p.getMin() || val > p.getMax()) {
                    throw new WnamException(String.format("Значение должно быть в пределах от %d до %d", p.getMin(), p.getMax()));
                }
            }
        } else if ("boolean".equals(p.getType())) {
            value = String.valueOf(Boolean.parseBoolean(value));
        }
        // The shared map is updated first, then the same value, time and principal go to the
        // stored document. A new AppParameter with the key as id is built when none is stored yet.
        p.setValue(value);
        p.setChanged(System.currentTimeMillis());
        p.setPrincipal(principal);
        parameters.put(key, p);
        AppParameter parameter = find(p.getKey());
        if (parameter == null) {
            parameter = new AppParameter(p.getKey());
        }
        parameter.setValue(p.getValue());
        parameter.setChanged(p.getChanged());
        parameter.setPrincipal(p.getPrincipal());
        update(parameter);
    }
    
    @Override
    public boolean containsProperty(String key) {
        return parameters.containsKey(key);
    }

    @Override
    public String getProperty(String key) {
        Parameter p = parameters.get(key);
        if (p == null) {
            return null;
        }
        return p.getValue();
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // containsProperty decides, so a key that is present with a null value returns null, not
        // defaultValue.
        return containsProperty(key) ? getProperty(key) : defaultValue;
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetType) {
        // An unknown key or unsupported target type gives null. A value that does not parse as the
        // requested number throws NumberFormatException, and Boolean gives false for anything but
        // "true".
        Parameter p = parameters.get(key);
        if (p == null) {
            return null;
        }
        if (targetType == Integer.class) {
            return (T)Integer.valueOf(p.getValue());
        } else if (targetType == Long.class) {
            return (T)Long.valueOf(p.getValue());
        } else if (targetType == Double.class) {
            return (T)Double.valueOf(p.getValue());
        } else if (targetType == Float.class) {
            return (T)Float.valueOf(p.getValue());
        } else if (targetType == Boolean.class) {
            return (T)Boolean.valueOf(p.getValue());
        } else if (targetType == String.class) {
            return (T)p.getValue();
        }
        return null;
    }

    @Override
    public <T> T getProperty(String key, Class<T> targetType, T defaultValue) {
        return containsProperty(key) ? getProperty(key, targetType) : defaultValue;
    }

    @Override
    public String getRequiredProperty(String key) throws IllegalStateException {
        // A missing key throws IllegalStateException, as PropertyResolver requires; a present key
        // may still return null.
        if (containsProperty(key))
            return getProperty(key);
        else
            throw new IllegalStateException("Required key '" + key + "' not found");
    }

    @Override
    public <T> T getRequiredProperty(String key, Class<T> targetType) throws IllegalStateException {
        if (containsProperty(key))
            return getProperty(key, targetType);
        else
            throw new IllegalStateException("Required key '" + key + "' not found");
    }

    @Override
    public String resolvePlaceholders(String text) {
        return null;
    }

    @Override
    public String resolveRequiredPlaceholders(String text) throws IllegalArgumentException {
        return null;
    }
}
