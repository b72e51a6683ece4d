package com.fenridex.util;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads system-wide and per-user settings from PostgreSQL (tables sys_config and user_config,
 * see schema.sql). The connection comes from configdb.properties.
 */
public class ConfigUtilsDB {
	public enum UsrCfgKey {
		email_srv_smtp, email_srv_port, email_srv_pop3, email_pop3_account, email_pop3_pwd
	}
	static Connection getConnection() throws Exception{
		Properties props = new Properties();
		try(InputStream in = ConfigUtilsDB.class.getResourceAsStream("/configdb.properties")){
			props.load(in);
		}
		return DriverManager.getConnection(props.getProperty("url"), props.getProperty("user"), props.getProperty("password"));
	}
	/**
	 * The user's stored value for each of the keys that is set.
	 */
	public static Map<String,String> findUserCfgVals(String[] keys, Long userId) throws Exception{
		Map<String,String> res = new HashMap<String,String>();
		try(Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT cfg_key, cfg_val FROM user_config WHERE user_id=? AND cfg_key=ANY(?)")){
			ps.setLong(1, userId);
			ps.setArray(2, conn.createArrayOf("varchar", keys));
			try(ResultSet rs = ps.executeQuery()){
				while(rs.next()){
					res.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		return res;
	}
	/**
	 * The system-wide value, null when unset.
	 */
	public static String findSysCfgVal(String key) throws Exception{
		try(Connection conn = getConnection();
				PreparedStatement ps = conn.prepareStatement("SELECT cfg_val FROM sys_config WHERE cfg_key=?")){
			ps.setString(1, key);
			try(ResultSet rs = ps.executeQuery()){
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}
}
