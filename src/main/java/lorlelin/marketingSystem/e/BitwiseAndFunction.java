package lorlelin.marketingSystem.e;

import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * HQL function bitwise_and(a, b, ...): renders its arguments joined by the SQL operator &amp;, so
 * a query can test status bits in the database.
 */
public class BitwiseAndFunction extends StandardSQLFunction
{
	public BitwiseAndFunction(String name, Type type)
	{
		super(name, type);
	}

	public String render(Type firstArgumentType, List args, SessionFactoryImplementor factory) throws QueryException
	{
		if (args.size() < 2)
			throw new QueryException("function " + getName() + " requires two arguments");
		StringBuffer buffer = new StringBuffer("(");
		for (int i = 0; i < args.size(); i++)
		{
			if (i > 0)
				buffer.append(" & ");
			buffer.append(args.get(i));
		}
		return buffer.append(')').toString();
	}
}
