/*
 * Opens a SQLite database file in the working directory through JDBC, creates three tables if they
 * are absent, and offers inserts and latest-row reads for stamped records, errors and log entries.
 * One Statement is shared by the constructor and every read method, and a JDBC Statement keeps one
 * open ResultSet, so each new query on it closes the ResultSet an earlier read returned. Each
 * insert runs a one-row batch with auto-commit switched off and then back on, and switching it
 * back on commits the row.
 */
package tordarel;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class ConexionSqlite
{
	Statement stat;
	Connection conn;
	public ConexionSqlite() throws Exception
	{
		// Loading the driver class registers it with DriverManager, so the jdbc:sqlite URL on the
		// next line can be resolved.
		Class.forName( "org.sqlite.JDBC" );
		// The relative file name resolves against the working directory, and SQLite creates the
		// file if it does not exist.
		this.conn = DriverManager.getConnection( "jdbc:sqlite:DBCTIFAC_LOCAL.db" );
		this.stat = conn.createStatement();
		this.stat.executeUpdate("CREATE TABLE IF NOT EXISTS timbrados (id INTEGER PRIMARY KEY AUTOINCREMENT, folio VARCHAR(36), rfc_emisor VARCHAR(13), fecha_timbrado TIMESTAMP, nombre_archivo VARCHAR(100), archivo_origen VARCHAR(100))");
		this.stat.executeUpdate("CREATE TABLE IF NOT EXISTS errores (id INTEGER PRIMARY KEY AUTOINCREMENT,archivo_origen VARCHAR(100), descripcion_error VARCHAR(50), codigo_error VARCHAR(10), fecha_ocurrencia TIMESTAMP)");
		this.stat.executeUpdate("CREATE TABLE IF NOT EXISTS logs (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TIMESTAMP, descripcion VARCHAR(100))");
	}
	
	public ResultSet getRegistries(String table) throws Exception
	{
		// The table name is placed into the SQL text as given, so it must be one of the three
		// tables created in the constructor.
		ResultSet rs = this.stat.executeQuery("SELECT * FROM " + table + ";");
		return rs;
	}
	
	public void addTimbrado(
		String folio,
		String rfc_emisor,
		String fecha_timbrado,
		String nombre_archivo,
		String archivo_origen) throws Exception
	{
		// Any failure while inserting is caught and dropped, so the caller gets no sign that the
		// row was not stored; addError and addLog let their exceptions through.
		try
		{
			PreparedStatement prep = this.conn.prepareStatement("INSERT INTO timbrados (folio,rfc_emisor,fecha_timbrado,nombre_archivo, archivo_origen) VALUES (?,?,?,?,?);");
			prep.setString(1, folio);
			prep.setString(2, rfc_emisor);
			// The timestamp arrives as a string and is bound as text into the TIMESTAMP column.
			prep.setString(3, fecha_timbrado);
			prep.setString(4, nombre_archivo);
			prep.setString(5, archivo_origen);
			prep.addBatch();
			this.conn.setAutoCommit(false);
			prep.executeBatch();
			this.conn.setAutoCommit(true);
			prep.close();
		}catch(Exception w){}
	}
	public void addError(
			String archivo_origen,
			String descripcion_error,
			String codigo_error,
			String fecha_presentacion) throws Exception
		{
			PreparedStatement prep = this.conn.prepareStatement("INSERT INTO errores (archivo_origen,descripcion_error,codigo_error,fecha_ocurrencia) VALUES (?,?,?,?);");
			prep.setString(1, archivo_origen);
			prep.setString(2, descripcion_error);
			prep.setString(3, codigo_error);
			prep.setString(4, fecha_presentacion);
			prep.addBatch();
			this.conn.setAutoCommit(false);
			prep.executeBatch();
			this.conn.setAutoCommit(true);
			prep.close();
		}
	
	public void addLog(String fecha, 
			String descripcion) throws Exception
	{
		PreparedStatement prep = this.conn.prepareStatement("INSERT INTO logs (fecha,descripcion) VALUES (?,?);");
		prep.setString(1, fecha);
		prep.setString(2, descripcion);
		prep.addBatch();
		this.conn.setAutoCommit(false);
		prep.executeBatch();
		this.conn.setAutoCommit(true);
		prep.close();
	}
	
	public ResultSet getLastTimbrado() throws Exception
	{
		// AUTOINCREMENT ids only grow, so the highest id is the latest insert; an empty table
		// yields a ResultSet with no rows.
		ResultSet rs = this.stat.executeQuery("SELECT * FROM timbrados ORDER BY id DESC LIMIT 1;");
		return rs;
	}
	
	public ResultSet getLastError() throws Exception
	{
		ResultSet rs = this.stat.executeQuery("SELECT * FROM errores ORDER BY id DESC LIMIT 1;");
		return rs;
	}
	
	public ResultSet getLastLog() throws Exception
	{
		ResultSet rs = this.stat.executeQuery("SELECT * FROM logs ORDER BY id DESC LIMIT 1;");
		return rs;
	}
}
