/*
 * Represents a MongoDB document grouping pages of one PageContainerType with their template
 * parameters. Default-language values, and values shared by all languages, live in parameters;
 * per-language overrides live in langParameters, with one LangParameters entry per other language.
 * getLangParameters(String) merges the two for rendering. putLangParameters and setRawParameters
 * decide which map receives each incoming value. lang is transient and is not persisted.
 */
package com.pelvora.wnam.documents;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class PageContainer extends NamedDocument {

	private static final long serialVersionUID = -9198634781836528640L;
	
	/**
	 * Values for this language are kept in parameters, never in a LangParameters entry.
	 */
	private static final String DEFAULT_LANG = "ru";

	/**
	 * Insertion-ordered, so setRawParameters scans "ru" tags before "en"; getLangParameters maps
	 * any language outside this set to the default.
	 */
	public static final Set<String> LANGUAGES = new LinkedHashSet<String>(Arrays.asList("ru", "en"));
	
	private String name;
	
	private PageContainerType type;
	
	private boolean def;
	
	private Map<String, String> parameters = new LinkedHashMap<>();
	
	/**
	 * Lookups by language return the first matching entry.
	 */
	private List<LangParameters> langParameters = new ArrayList<>();
	
	private byte[] thumbnail;
	
	private ContainerPermission permission;
	
	private String owner;
	
	private long changeTime;
	
	@Transient
	private String lang;
	
	private Boolean needModeration;
	
	private String moderator;
	
	private String bclient;
	
	private Boolean archieved = false;
	
	public PageContainer(){}

	/**
	 * New containers start with admin-only permission, as does the copy constructor.
	 */
	public PageContainer(PageContainerType type){
		this.type = type;
		this.permission = ContainerPermission.PERMIT_ADMIN;
	}

	public PageContainer(PageContainerType type, boolean def){
		this(type);
		this.def = def;
	}

	/**
	 * The copy shares the origin's thumbnail array and gets its own copies of the parameters map and
	 * LangParameters objects. The name drops the default suffix and gains "+".
	 */
	public PageContainer(PageContainer origin){
		type = origin.getType();
		permission = ContainerPermission.PERMIT_ADMIN;
		name = origin.isDef() ? origin.getName().replace(" (по умолчанию)", "") : origin.getName();
		name += "+";
		setParameters(origin.getParameters() == null ? null : new LinkedHashMap<>(origin.getParameters()));
		setThumbnail(origin.getThumbnail());
		for(LangParameters lp : origin.langParameters){
			LangParameters copy = new LangParameters(lp.getLang());
			copy.getParameters().putAll(lp.getParameters());
			langParameters.add(copy);
		}
	}
	
	@Override
	public String getName(){
		return name;
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public PageContainerType getType(){
		return type;
	}

	public Category getCategory(){
		return type.getCategory();
	}

	public boolean isSimpleMode(){
		return type.isSimpleMode();
	}

	public Map<String, String> getParameters() {
		return parameters;
	}
	
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
	
	@JsonIgnore
	public List<LangParameters> getLangParameters() {
		return langParameters;
	}

	public boolean isDef() {
		return def;
	}
	
	protected void setDef(boolean def) {
		this.def = def;
	}
	
	public byte[] getThumbnail(){
		return thumbnail;
	}
	
	public void setThumbnail(byte[] thumbnail){
		this.thumbnail = thumbnail;
	}

	public ContainerPermission getPermission() {
		return permission;
	}

	public void setPermission(ContainerPermission permission) {
		this.permission = permission;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public long getChangeTime() {
		return changeTime;
	}

	public void setChangeTime(long changeTime) {
		this.changeTime = changeTime;
	}
	 
	/**
	 * For example, SMS_RECV gives "sms_recv.html".
	 */
	public String getPageName(){
		return type.name().toLowerCase() + ".html";
	}
	
	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public String getModerator() {
		return moderator;
	}

	public void setModerator(String moderator) {
		this.moderator = moderator;
	}

	public Boolean getNeedModeration() {
		return needModeration;
	}
	
	public boolean isNeedModeration() {
		return needModeration != null && needModeration;
	}

	public void setNeedModeration(Boolean needModeration) {
		this.needModeration = needModeration;
	}
	
	/**
	 * Returns true only when "template_i18n_disabled" maps to exactly an empty string; a missing
	 * key or any other value gives false.
	 */
	@JsonIgnore
	public boolean isEnableI18n(){
		return "".equals(parameters.get("template_i18n_disabled"));
	}
	
	@JsonIgnore
	public String getDefaultLang(){
		return DEFAULT_LANG;
	}

	
	@JsonIgnore
	public String getJson() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}
	
	/**
	 * An unknown language falls back to the default. When i18n is off, or the language is null,
	 * empty or the default, the live parameters map itself is returned, so changes to it alter the
	 * container. Otherwise a copy is overlaid with that language's overrides plus "lang": for
	 * parameters {title:A, color:red} and an en override {title:B}, "en" gives {title:B,
	 * color:red, lang:en}.
	 */
	public Map<String, String> getLangParameters(String lang) {
		if(lang != null && !LANGUAGES.contains(lang))
			lang = getDefaultLang();
		if(!isEnableI18n() || lang == null || lang.isEmpty() || lang.equals(getDefaultLang()))
			return parameters;
		
		Map<String, String> result = new HashMap<String, String>(parameters);
		
		LangParameters lp = findLangParameters(lang);
		if(lp != null){
			result.putAll(lp.getParameters());
		}

		result.put("lang", lang);
		
		return result;
	}
	
	/**
	 * Merges into an existing entry for the same language; otherwise the given object itself is
	 * added, not a copy.
	 */
	public void addLangParameters(List<LangParameters> otherLangParameters) {
		for(LangParameters lp : otherLangParameters){
			LangParameters thisLp = findLangParameters(lp.getLang());
			if(thisLp != null){
				thisLp.getParameters().putAll(lp.getParameters());
			}else{
				langParameters.add(lp);
			}
		}
	}

	/**
	 * For another language, each key goes to that language's map if it or any language already
	 * overrides the key. Otherwise it goes to parameters when the key is already there, and to the
	 * language's map as a last resort. So an "en" value for a key found only in parameters
	 * overwrites the shared value.
	 */
	public void putLangParameters(String lang, Map<String, String> langParams){
		if(lang == null || lang.isEmpty() || lang.equals(getDefaultLang())){
			this.parameters.putAll(langParams);
			return;
		}
		LangParameters lp = findLangParameters(lang);
		if(lp == null){
			lp = new LangParameters(lang);
			langParameters.add(lp);
		}
		for(String key: langParams.keySet()){
			Map<String, String> map;
			if(lp.getParameters().containsKey(key)){
				map = lp.getParameters();
			}
			else if(existsLangParameter(key)){
				map = lp.getParameters();
			}
			else if(parameters.containsKey(key)){
				map = parameters;
			}
			else {
				map = lp.getParameters();
			}
			map.put(key, langParams.get(key));
		}
	}

	private boolean existsLangParameter(String key){
		for (LangParameters lp : langParameters){
			if(lp.getParameters().containsKey(key))
				return true;
		}
		return false;
	}
		
	/**
	 * Keeps every key and sets its value to null instead of removing it.
	 */
	public void clearLangParameters(String lang) {
		if(lang == null || lang.isEmpty() || lang.equals(getDefaultLang())){
			for(String key : parameters.keySet())
				parameters.put(key, null);
		} else {
			LangParameters lp = findLangParameters(lang);
			if(lp != null){
				for(String key : lp.getParameters().keySet())
					lp.getParameters().put(key, null);
			}
		}
	}
	
	@JsonIgnore
	public Set<String> getAllParametersValues(){

		Set<String> values = new HashSet<>();
		
		values.addAll(parameters.values());
		if(langParameters != null)
			for(LangParameters lp : langParameters)
				values.addAll(lp.getParameters().values());
	    
		return values;
	}
	
	/**
	 * Values may carry language sections, such as "<ru>A</ru><en>B</en>", which puts A in
	 * parameters and B in the en overrides. The offset i + 4 is the length of a start tag for a
	 * two-letter code. A value with no complete tagged section is stored whole in parameters, as
	 * are null and empty values.
	 */
	public void setRawParameters(Map<String, String> rawParameters) {
		for(String key : rawParameters.keySet()){
			String value = rawParameters.get(key);
			if(value == null || value.isEmpty()){
				parameters.put(key, value);
				continue;
			}
			
			boolean langPreset = false;
			
			for(String lang : LANGUAGES){
				int i = value.indexOf(startTag(lang));
				if(i >= 0){
					int endIndex = value.indexOf(endTag(lang));
					if(endIndex > i){
						String langValue = value.substring(i + 4, endIndex);
						if(lang.equals(getDefaultLang())){
							parameters.put(key, langValue);
						} else {
							LangParameters lp = findLangParameters(lang);
							if(lp == null){
								lp = new LangParameters(lang);
								langParameters.add(lp);
							}
							lp.getParameters().put(key, langValue);
						}
						langPreset = true;
					}
				}
			}
			if(!langPreset)
				parameters.put(key, value);
		}	
	}
	
	@JsonIgnore
	public List<String> getLangs(){
		List<String> langs = new ArrayList<>();
		if(langParameters != null)
			for(LangParameters lp : langParameters)
				langs.add(lp.getLang());
		return langs;
	}
	
	public LangParameters findLangParameters(String lang){
	    if(langParameters != null){
			for(LangParameters lp : langParameters)
				if(lp.getLang().equals(lang))
					return lp;
	    }
		return null;
	}
	
	private static String startTag(String v){
		return "<" + v + ">";
	}
	
	private static String endTag(String v){
		return "</" + v + ">";
	}

	/**
	 * Unlike the protected setDef(boolean), this no-argument form is public and can only set the
	 * flag to true.
	 */
	public void setDef() {
		this.def = true;
	}


	public String getBclient() {
		return bclient;
	}


	public void setBclient(String bclient) {
		this.bclient = bclient;
	}

	public Boolean getArchieved() {
		return archieved;
	}

	/**
	 * Treats null as false.
	 */
	public boolean isArchieved() {
		return archieved != null && archieved;
	}

	public void setArchieved(Boolean archieved) {
		this.archieved = archieved;
	}

}
