/*
 * Represents one page file of a page container, stored in MongoDB. Video files, recognised by
 * extension, are written to disk under CONTENT_PATH/containerId/name; all other files are kept in
 * memory through BasePage's content. loadContent chooses the storage, and writeContent streams the
 * disk copy with HTTP Range support. Every disk access goes through localPath, which keeps the
 * resolved file inside the container directory. CONTENT_PATH is static and shared by every page,
 * so it must be set before any disk access.
 */
package com.pelvora.wnam.documents;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelvora.wnam.exceptions.WnamException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Page extends BasePage {

	private static final long serialVersionUID = -6547829625031736005L;

	/**
	 * Holds only lowercase extensions; getExt lowercases the name's extension, so "Clip.MP4" still
	 * matches.
	 */
	private static final Set<String> VIDEO_EXT = new HashSet<String>(
			Arrays.asList("avi","mpeg","mpg","flv","mp4","mkv","mov","wmv","3gp"));
	
	/**
	 * Id of the owning container; it names the page's directory under CONTENT_PATH and is part of
	 * getUrl.
	 */
	private String containerId;
	
	private boolean internal;
	
	private boolean external;
	
	/**
	 * Set to true by saveContentToFile; getLocalName and removeLocalContent do nothing for
	 * non-local pages.
	 */
	private boolean local;

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
	
	/**
	 * Root directory for on-disk content, shared by all pages; Paths.get rejects a null first
	 * argument, so this must be assigned before any local path is built.
	 */
	public static String CONTENT_PATH;
	
	public Page(){}

	public Page(String containerId){
		this.containerId = containerId;
	}

	/**
	 * For example, container "c1" and name "a.png" give "pageconstructor/c1/file/a.png".
	 */
	public String getUrl() {
		return "pageconstructor/" + containerId + "/file/" + getName();
	}
	
	public void setUrl(){ }

	/**
	 * Returns null for non-local pages or names that localPath rejects; localPath is called only
	 * as a check, and the returned string is the unnormalised join of root, container and name.
	 */
	@JsonIgnore
	public String getLocalName() {
		if(!local)
			return null;
		try{
			localPath();
		} catch(IOException e){
			return null;
		}
		return Paths.get(CONTENT_PATH, containerId, getName()).toString();
	}

	/**
	 * Normalising before the check means a name such as "../c2/x" resolves outside the container
	 * directory and is rejected with an IOException, as is a name that resolves to the directory
	 * itself.
	 */
	private Path localPath() throws IOException{
		Path dir = Paths.get(CONTENT_PATH, containerId).toAbsolutePath().normalize();
		Path file = dir.resolve(getName()).normalize();
		if(file.equals(dir) || !file.startsWith(dir))
			throw new IOException("Invalid file name: " + getName());
		return file;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}
	
	public boolean isLocal() {
		return local;
	}

	protected void setLocal(boolean local) {
		this.local = local;
	}

	@JsonIgnore
	public boolean isVideo(){
		String ext = getExt();
		return ext != null && VIDEO_EXT.contains(ext);
	}
	
	/**
	 * The condition i > 0 means a name with no dot, or one whose only dot is first (".mp4"), has
	 * no extension and gives null; "Movie.MKV" gives "mkv".
	 */
	@JsonIgnore
	public String getExt() {
		int i = getName().lastIndexOf(".");
    	if(i > 0)
    		return getName().substring(i+1).toLowerCase();
		return null;
	}
	
	/**
	 * Reads the stream to its end in either branch but leaves closing it to the caller.
	 */
	public void loadContent(InputStream in) throws IOException, WnamException{
		if(isVideo()){
			saveContentToFile(in);
		}else{
			saveContent(in);
		}
	}
	
	private InputStream loadLocalContent() throws IOException{
		Path path = localPath();
		return new FileInputStream(path.toFile());
	}
	
	/**
	 * Always reads from the disk copy. The suffix form "bytes=-200" on a 1000-byte page gives
	 * start 800, end 999 and count 200.
	 */
	public void writeContent(HttpServletRequest request, HttpServletResponse response) throws IOException{

		final int BUFFER_SIZE = 4096;
		
		// Defaults to the whole file. "bytes=100-199" on a 1000-byte page gives start 100, end 199
		// and count 100. If there is no end, the range runs to the last byte.
		long count = getSize(), startByte = 0, endByte = getSize() - 1;
		
		String rangeHeader = request.getHeader("range");
		if(rangeHeader != null ){
			final int i = rangeHeader.indexOf("=");
			String[] rangeStr = rangeHeader.substring(i+1).split("-");
			if(rangeStr[0].isEmpty()){
				startByte = Math.max(0, getSize() - Long.parseLong(rangeStr[1]));
			}else{
				startByte = Long.parseLong(rangeStr[0]);
				if(rangeStr.length > 1 && !rangeStr[1].isEmpty()){
					endByte = Math.min(Long.parseLong(rangeStr[1]), getSize() - 1);
				}
			}
			count = endByte - startByte + 1; 
		}
		
		// A start past the last byte returns before any header or status is set.
		if(startByte >= getSize()) return;
		
		response.setHeader("Content-Type", getContentType());
		response.setHeader("Content-Length", Long.toString(count));
		// Only a strict sub-range gets 206; "bytes=100-199" on 1000 bytes sends "bytes
		// 100-199/1000".
		if(count < getSize()){
			response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
			response.setHeader("Content-Range", "bytes " + startByte + "-" + endByte + "/" + getSize());
		}else{
			response.setStatus(HttpServletResponse.SC_OK);
		}
	
		
		int size = 0;
		
		try{
			ServletOutputStream out = response.getOutputStream();
			try(InputStream in = loadLocalContent()){
				byte[] buf = new byte[BUFFER_SIZE + 8];
				int len;
				if(startByte > 0)
					in.skip(startByte);
				// Caps the final write at count: with count 100 and a first read of 4096 bytes,
				// len is cut to 100, and the next pass breaks on size >= count.
				while((len = in.read(buf)) >= 0){
					if(size >= count) 					
						break;
					if(size + len > count)
						len = (int)(count - size); 
					size += len;
					out.write(buf, 0, len);
				}
			}
			out.flush();
		} 
		catch(Exception e){
			System.err.println(e.getMessage());
		}
		finally{
			// Commits the response if the body loop wrote nothing that committed it.
			if(!response.isCommitted()){
				response.flushBuffer();
			}
		}
	}
	
	/**
	 * The boolean result of delete is ignored; a rejected name is only printed.
	 */
	public void removeLocalContent(){
		if(local){
			try{
				localPath().toFile().delete();
			} catch(IOException e){
				System.err.println(e.getMessage());
			}
		}
	}
	
	/**
	 * Buffers the whole stream in memory, then records its byte length as the size.
	 */
	private void saveContent(InputStream in) throws IOException{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while((len = in.read(buf)) >= 0){
			out.write(buf, 0, len);
		}
		super.setContent(out.toByteArray());
		setSize(getContent().length);
	}
	
	/**
	 * localPath runs before local is set, so a rejected name throws and leaves the page non-local.
	 * After that, the directory is created and the stream copied while bytes are counted for the
	 * size. An AccessDeniedException is rethrown as a WnamException.
	 */
	private void saveContentToFile(InputStream in) throws IOException, WnamException{
		final Path path = Paths.get(CONTENT_PATH, containerId);
		final Path file = localPath();
		local = true;
		try{
			Files.createDirectories(path);
			try(BufferedOutputStream out = 
					new BufferedOutputStream(new FileOutputStream(file.toFile()))){
				byte[] buf = new byte[4096];
				int len; long fileSize = 0;
				while((len = in.read(buf)) >= 0){
					out.write(buf, 0, len);
					fileSize += len;
				}
				setSize(fileSize);
			} 
		} catch (AccessDeniedException e){
			throw new WnamException("Нет прав для записи в " + path + ". " + e.toString());
		}
		
	}

	/**
	 * Non-HTML pages count as branded. HTML is decoded as UTF-8 and HTML comments are stripped, so
	 * markers inside comments do not count. The page is then branded only if every marker string
	 * is present and either footer class appears.
	 */
	@JsonIgnore
	public boolean isBranded(){
		try {
			if(!"text/html".equals(getContentType()))
				return true;
			String s = new String(getContent(), "UTF-8");
			s = s.replaceAll("<!--([\\s\\S])*?-->", "");
			return s.contains("WNAM. Единственная") && (
					s.contains("<footer class=\"footer\">")  ||
					s.contains("<footer class=\"footer_overlimit\">")
					) && 
					s.contains(">Система авторизации доступа WNAM</a>") && 
					s.contains("wnam_logo_24x24.png") &&
					s.contains(">Примерсофт</a>");
		} catch (UnsupportedEncodingException e) {
			return true;
		}
	}
}
