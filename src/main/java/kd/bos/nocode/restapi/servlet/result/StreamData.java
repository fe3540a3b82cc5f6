/*
 * Describes a file to send back in a response: the file itself, the name to show, the content
 * type, the charset, and whether it is opened (OP_OPEN) or downloaded (OP_DOWNLOAD). Content type
 * defaults to application/octet-stream and charset to UTF-8. RestApiContext.setStreamData stores
 * one of these per request.
 */
package kd.bos.nocode.restapi.servlet.result;

import java.io.File;

public class StreamData {
	/**
	 * 将附件内容写入到response的输出流中
	 */
	public static final int OP_OPEN = 1;
	/**
	 * 将附件内容以附件方式下载写入到response的输出流中
	 */
	public static final int OP_DOWNLOAD = 2;
	
	private String fileName;
	
	private String contentType = "application/octet-stream";
	
	
	private String charset = "UTF-8";
    /**
	 * 流操作
	 */
	private Integer streamOP = OP_DOWNLOAD;
	
	private File file;
	
	public StreamData(File file, Integer streamOP) {
		// Uses File.getName as the shown name. The streamOP argument, even when null, replaces the
		// OP_DOWNLOAD default.
		init(file, streamOP, file.getName());
	}

	public StreamData(File file, Integer streamOP, String fileName) {
		init(file, streamOP, fileName);
	}
	
	/**
	 * Declared final so a subclass cannot change what both constructors run.
	 */
	public final void init(File file, Integer streamOP, String fileName) {
		this.file = file;
		this.streamOP = streamOP;
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
    public String getCharset() {
        return charset;
    }


    public void setCharset(String charset) {
        this.charset = charset;
    }
	

	

	public Integer getStreamOP() {
		return streamOP;
	}

	public void setStreamOP(Integer streamOP) {
		this.streamOP = streamOP;
	}

	public File getFile() {
		return file;
	}
	
}
