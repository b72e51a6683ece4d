/*
 * Checks that getDBException finds a BatchUpdateException in a cause chain and returns the text
 * after the marker in its next exception's message, up to a line break. Also checks that both
 * stack-trace texts start with the exception class and message.
 */
package com.fenridex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

import org.junit.Test;

public class ExceptionUtilTest {
	/**
	 * Puts the batch exception two causes below the exception that is passed in.
	 */
	private static Exception batchFailure(String nextMessage){
		BatchUpdateException b = new BatchUpdateException();
		b.setNextException(new SQLException(nextMessage));
		return new Exception("save failed", new RuntimeException("tx", b));
	}

	@Test
	public void dbExceptionTextComesFromBatchNextExceptionDownTheChain(){
		assertEquals("dup key", ExceptionUtil.getDBException(batchFailure("ERROR: <DB Exception>:dup key\n  Where: trigger")));
	}

	@Test
	public void dbExceptionIsNullWithoutBatchFailureOrWithMarkerAtStart(){
		assertNull(ExceptionUtil.getDBException(new Exception("a", new SQLException("ERROR: <DB Exception>:x\n"))));
		// A marker at position 0 yields null, so a match needs text such as "ERROR: " before the
		// marker.
		assertNull(ExceptionUtil.getDBException(batchFailure("<DB Exception>:dup key\n")));
	}

	@Test
	public void dbExceptionCopesWithMarkerAtMessageEndAndMissingNextMessage(){
		// With no line break, the text runs to the end of the message.
		assertEquals("dup key", ExceptionUtil.getDBException(batchFailure("ERROR: <DB Exception>:dup key")));
		assertNull(ExceptionUtil.getDBException(new Exception("a", new BatchUpdateException())));
		assertNull(ExceptionUtil.getDBException(batchFailure(null)));
	}

	@Test
	public void stackTraceTextsHoldClassAndMessage(){
		Exception e = new IllegalStateException("broken job");
		for(String text : new String[]{ExceptionUtil.getFullExceptionStackTrace(e), ExceptionUtil.getFullExceptionMessage(e)}){
			assertTrue(text, text.startsWith("java.lang.IllegalStateException: broken job"));
			assertTrue(text, text.contains("ExceptionUtilTest"));
		}
	}
}
