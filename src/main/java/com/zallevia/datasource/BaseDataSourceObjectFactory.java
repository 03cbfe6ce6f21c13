package com.zallevia.datasource;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds a data source from the Reference that BaseDatasource.getReference() makes: creates the
 * class that the "class" address names and hands each other address to its setter.
 */
public class BaseDataSourceObjectFactory implements ObjectFactory {

	/**
	 * An address with no public setter taking a String or an int is passed over; anything that is
	 * not a Reference gives null.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
		if (!(obj instanceof Reference))
			return null;
		Reference ref = (Reference) obj;
		// The "class" address is required, and the class it names needs a public no-argument
		// constructor.
		Object datasource = Class.forName((String) ref.get("class").getContent()).newInstance();
		Method[] m = datasource.getClass().getMethods();
		Enumeration enuAddrs = ref.getAll();
		while (enuAddrs.hasMoreElements()) {
			RefAddr addr = (RefAddr) enuAddrs.nextElement();
			// Every address content is cast to String. Any other content type throws
			// ClassCastException.
			String strValue = (String) addr.getContent();
			for (int j = 0; j < m.length; ++j) {
				Class[] types = m[j].getParameterTypes();
				// The match is case-sensitive: the address type "Url" reaches setUrl. The "class"
				// address normally finds no setter and is passed over.
				if (!m[j].getName().equals("set" + addr.getType()) || types.length != 1)
					continue;
				// Only the first matching overload that takes a String or an int is invoked. Its
				// position depends on the order getMethods() returns.
				if (types[0] == String.class) {
					m[j].invoke(datasource, new Object[] { strValue });
					break;
				}
				if (types[0] == Integer.TYPE) {
					// Surrounding spaces are trimmed. A value that is not a number throws
					// NumberFormatException.
					m[j].invoke(datasource, new Object[] { Integer.valueOf(strValue.trim()) });
					break;
				}
			}
		}
		return datasource;
	}
}
