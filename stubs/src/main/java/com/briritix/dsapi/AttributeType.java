// Stand-in for the maker's absent directory API library: an attribute type named from the known schema (UnboundID's standard schema), equal by OID.
package com.briritix.dsapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

public class AttributeType {
	private static Schema schema;
	/** Long or short forms that the standard schema file leaves out (RFC 4519, RFC 4524), by the name it uses. */
	private static final String[][] EXTRA_NAMES = { { "cn", "commonName" }, { "sn", "surname" }, { "c", "countryName" },
		{ "l", "localityName" }, { "st", "stateOrProvinceName" }, { "o", "organizationName" },
		{ "ou", "organizationalUnitName" }, { "uid", "userid" }, { "dc", "domainComponent" }, { "givenName", "gn" },
		{ "street", "streetAddress" }, { "mail", "rfc822Mailbox" }, { "co", "friendlyCountryName" },
		{ "homePhone", "homeTelephoneNumber" }, { "mobile", "mobileTelephoneNumber" }, { "pager", "pagerTelephoneNumber" },
		{ "drink", "favouriteDrink" } };

	private final AttributeTypeDefinition def;

	public AttributeType(String nameOrOid) throws BadAttributeTypeException {
		AttributeTypeDefinition d = null;
		if (nameOrOid != null && !nameOrOid.trim().isEmpty())
			d = lookup(nameOrOid.trim());
		if (d == null)
			throw new BadAttributeTypeException("Unknown attribute type '" + nameOrOid + "'");
		def = d;
	}

	private static synchronized Schema getSchema() {
		if (schema == null) {
			try {
				schema = Schema.getDefaultStandardSchema();
			} catch (LDAPException e) {
				throw new IllegalStateException("Cannot load the standard schema", e);
			}
		}
		return schema;
	}

	private static AttributeTypeDefinition lookup(String name) {
		AttributeTypeDefinition d = getSchema().getAttributeType(name);
		if (d == null)
			for (String[] x : EXTRA_NAMES)
				if (x[1].equalsIgnoreCase(name))
					d = getSchema().getAttributeType(x[0]);
		return d;
	}

	/** All names of a type: those of the schema, then the extra ones. */
	private static List<String> names(AttributeTypeDefinition d) {
		List<String> l = new ArrayList<>(Arrays.asList(d.getNames()));
		for (String[] x : EXTRA_NAMES)
			if (d.hasNameOrOID(x[0]) && !d.hasNameOrOID(x[1]))
				l.add(x[1]);
		return l;
	}

	/** The known attribute type names that start with prefix, ignoring case; never null. */
	public static String[] getCompletions(String prefix) {
		String p = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
		List<String> out = new ArrayList<>();
		for (AttributeTypeDefinition d : getSchema().getAttributeTypes())
			for (String n : names(d))
				if (n.toLowerCase(Locale.ROOT).startsWith(p))
					out.add(n);
		return out.toArray(new String[0]);
	}

	/** The other name of the same attribute type, or null when it has just one. */
	public static String getAlias(String name) {
		if (name == null)
			return null;
		AttributeTypeDefinition d = lookup(name);
		if (d == null)
			return null;
		for (String n : names(d))
			if (!n.equalsIgnoreCase(name))
				return n;
		return null;
	}

	public String getAttributeTypeName() {
		return def.getNameOrOID();
	}

	public String getOID() {
		return def.getOID();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeType && def.getOID().equals(((AttributeType) o).def.getOID());
	}

	@Override
	public int hashCode() {
		return def.getOID().hashCode();
	}

	@Override
	public String toString() {
		return getAttributeTypeName();
	}
}
