/*
 * MySQL Hibernate dialect that also registers an integer-returning bitwise_and function for use in
 * HQL.
 */
package lorlelin.marketingSystem.e;

import org.hibernate.Hibernate;
import org.hibernate.dialect.MySQLDialect;

public class BitwiseMySQLDialect extends MySQLDialect
{
	public BitwiseMySQLDialect()
	{
		super();
		registerFunction( "bitwise_and", new BitwiseAndFunction( "bitwise_and", Hibernate.INTEGER ) );
	}
}
