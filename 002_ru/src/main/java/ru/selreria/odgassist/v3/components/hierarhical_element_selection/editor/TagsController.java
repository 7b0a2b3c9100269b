/*
 * Reads the distinct tag values from the eBoxes table through the Connection bean named
 * jDBCConnection and keeps them in a list that getValues exposes. run must be called first, and
 * each call appends to the same list without clearing it.
 */
package ru.selreria.odgassist.v3.components.hierarhical_element_selection.editor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.ApplicationContext;


public class TagsController
{
	private final List<String> values = new ArrayList<>();
	private final ApplicationContext applicationContext;


	public TagsController(ApplicationContext applicationContext)
	{
		this.applicationContext = applicationContext;
	}

	public void run() throws SQLException
	{
		// Without a context there is no way to reach the connection bean, so the call fails at
		// once.
		if (applicationContext == null)
			throw new UnsupportedOperationException();

		try
		{
			Connection jDBCConnection = applicationContext.getBean("jDBCConnection", Connection.class);
			if (jDBCConnection != null)
			{
				Statement stmt;
				ResultSet rs;

				String sqlString = "SELECT DISTINCT tags FROM public.\"eBoxes\";";

				stmt = jDBCConnection.createStatement();
				rs = stmt.executeQuery(sqlString);

				while (rs.next())
				{
					values.add(rs.getString("tags"));
				}

				// After a successful query the list holds "specification," even when no row has
				// that tag.
				if (!values.contains("specification,"))
				{
					values.add("specification,");
				}
				rs.close();
			}
		}
		catch (NullPointerException e)
		{
			/*Если мы не нашли соединение - значит по тегам мы работать не сможем
			Не обрабатываем исключение
			 */
		}
	}

	public List<String> getValues()
	{
		return values;
	}
}
