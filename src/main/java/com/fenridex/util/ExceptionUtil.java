package com.fenridex.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.BatchUpdateException;
import java.sql.SQLException;

public class ExceptionUtil {
	/**
	 * The PrintWriter is autoflushing so the trace is in the buffer before toString reads it.
	 */
	public static String getFullExceptionStackTrace(Exception e){
		ByteArrayOutputStream  ba = new ByteArrayOutputStream();
		PrintWriter stream = new PrintWriter(ba,true);
		e.printStackTrace(stream);
		return ba.toString();

	}
	/**
	 * Walks the cause chain to the first batch failure whose next exception contains the marker
	 * after position 0. Returns the text after the marker up to the newline or the message end, e.g.
	 * "ERROR: <DB Exception>:dup key\n…" gives "dup key". Returns null otherwise.
	 */
	public static String getDBException(Exception e){
		Throwable e1 = e.getCause();
		String signStr = "<DB Exception>:";
		while(e1!=null){
			if(e1 instanceof java.sql.BatchUpdateException){
				java.sql.BatchUpdateException b = (BatchUpdateException)e1;
				SQLException s = b.getNextException();
				String message = s==null ? null : s.getLocalizedMessage();
				int msgStartPos = message==null ? -1 : message.indexOf(signStr);
				if(msgStartPos>0){
					// the text after the marker up to the line end, or to the end of the message
					String tmpMessage = message.substring(msgStartPos);
					int msgEndPos = tmpMessage.indexOf("\n");
					message = tmpMessage.substring(signStr.length(),msgEndPos<0 ? tmpMessage.length() : msgEndPos);
					return message;
				}
			}
			e1 = e1.getCause();
		}
		return null;
	}
	public static String getFullExceptionMessage(Exception ex) {  
		StringWriter out = new StringWriter();  
		ex.printStackTrace(new PrintWriter(out, true));
		return out.getBuffer().toString();  
	}
}
