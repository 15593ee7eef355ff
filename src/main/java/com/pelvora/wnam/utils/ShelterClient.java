package com.pelvora.wnam.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ShelterClient {

	private static Logger log = LoggerFactory.getLogger(ShelterClient.class);

	/** Версия документов. */
	private static final int VERSION = 9;
	/** Кодировка документов. */
	private static final String ENCODING = "UTF-8";

	private String host;
	private int port;
	private String key;
	private DocumentBuilder documentBuilder;

	ShelterClient() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			documentBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	public ShelterClient(String host, int port, String key) {
		this();
		this.host = host;
		this.port = port;
		this.key = key;
	}

	/**
	 * Формирует команду, пригодную к отправке на сервер, на основе xml-документа нужной ему кодировки.
	 *
	 * @param xml документ.
	 * @return команда.
	 */
	public String getCommand(String xml) {
		return String.format("%09d\r\n%s", xml.getBytes(Charset.forName(ENCODING)).length, xml);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Отправляет серверу его команду и возвращает ответ.
	 *
	 * @param command команда.
	 * @return ответ.
	 * @throws IOException если что.
	 */
	public String send(String command) throws IOException {
		try (Socket socket = new Socket(host, port)) {
			OutputStream out = socket.getOutputStream();
			out.write(command.getBytes(ENCODING));
			InputStream is = socket.getInputStream();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int i;
			while ((i = is.read(buf)) >= 0) {
				os.write(buf, 0, i);
			}
			return os.toString(ENCODING);
		}
	}

	/**
	 * Подписывает пакет или запрос.
	 *
	 * @param xml документ в кодировке сервера.
	 * @return подпись в (печатной?) кодировке сервера.
	 * @throws Exception конец всему.
	 */
	public String getSign(String xml) throws Exception {
		xml += key;
		// Удаление управляющих и не-ASCII символов.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < xml.length(); i++) {
			char c = xml.charAt(i);
			if (c >= 0x20 && c <= 0x7f) {
				sb.append(c);
			}
		}
		String s = sb.toString();
		return Utils.hash("SHA-512", s.getBytes(ENCODING));
	}

	/**
	 * Создаёт новый xml-документ. Обычно создаётся пакет (тэгом
	 * {@code <packet>}) или запрос (тэгом {@code <request>}).
	 *
	 * @param tag тэг главного (корневого) тэга документа.
	 * @return новосозданный документ.
	 * @throws ParserConfigurationException если что.
	 */
	public Document createDocument(String tag) throws ParserConfigurationException {
		Document document = documentBuilder.newDocument();
		document.setXmlStandalone(true);
		Element root = document.createElement(tag);
		root.setAttribute("version", "" + VERSION);
		document.appendChild(root);
		return document;
	}

	/**
	 * Добавляет к главному тэгу xml-документа единственный атрибут.
	 * Для большего количества атрибутов предпочтительнее {@link #addAttributes(Document, Map)}.
	 *
	 * @param document   документ.
	 * @param attrName  имя атрибута.
	 * @param attrValue значение атрибута.
	 */
	public void addAttribute(Document document, String attrName, String attrValue) {
		document.getDocumentElement().setAttribute(attrName, attrValue);
	}

	/**
	 * Добавляет к главному тэгу xml-документа произвольное количество атрибутов.
	 *
	 * @param document документ.
	 * @param attrs    добавляемые к документу атрибуты.
	 */
	public void addAttributes(Document document, Map<String, String> attrs) {
		Element root = document.getDocumentElement();
		for (String key : attrs.keySet()) {
			root.setAttribute(key, attrs.get(key));
		}
	}

	/**
	 * Возвращает xml-строку, соответствующую данному документу.
	 *
	 * @param document документ для сериализации.
	 * @return xml-строка, соответствующая документу.
	 * @throws TransformerException         если имеет место быт какая-то ошибка.
	 * @throws UnsupportedEncodingException если имеет место быть какая-то более серьёзная ошибка.
	 */
	public String writeDocument(Document document) throws TransformerException, UnsupportedEncodingException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer tr = transformerFactory.newTransformer();
		tr.setOutputProperty(OutputKeys.ENCODING, ENCODING);
		DOMSource source = new DOMSource(document);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(os);
		tr.transform(source, result);
		String encoding = document.getXmlEncoding();
		return os.toString(encoding != null ? encoding : ENCODING);
	}

	/**
	 * Добавляет к документу подпись и отправляет его серверу.
	 *
	 * @param document документ.
	 * @return ответ сервера.
	 * @throws Exception если что.
	 */
	public String signAndSend(Document document) throws Exception {
		String xml = writeDocument(document);
		String sign = getSign(xml);
		addAttribute(document, "sign", sign);
		xml = writeDocument(document);
		return send(getCommand(xml));
	}

}
