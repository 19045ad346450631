// Stand-in for the maker's absent directory configuration library: configuration attributes whose schema defaults the console offers.
package com.briritix.dsapi.config;

import com.briritix.dsapi.AttributeType;

public class SchemaObjects {
	/** Lifetime of a change-log record: one week, in seconds. */
	public static final SchemaAttribute<Integer> changeLogMaxEntryAge = new SchemaAttribute<>("changeLogMaxEntryAge", 7 * 24 * 3600);
	/** Interval between prunes of the change log: one hour, in seconds. */
	public static final SchemaAttribute<Integer> changeLogPrunePeriod = new SchemaAttribute<>("changeLogPrunePeriod", 3600);
	public static final SchemaAttribute<AttributeType> briritixSASLGSSAPINamingAttrImpl = at("briritixSASLGSSAPINamingAttr", "uid");
	public static final SchemaAttribute<AttributeType> briritixSASLGenericNamingAttrImpl = at("briritixSASLGenericNamingAttr", "uid");
	public static final SchemaAttribute<AttributeType> briritixSASLGSSAPIRealmMatchAttrImpl = at("briritixSASLGSSAPIRealmMatchAttr", "dc");
	public static final SchemaAttribute<AttributeType> briritixSASLGenericDomainMatchAttrImpl = at("briritixSASLGenericDomainMatchAttr", "dc");
	public static final SchemaAttribute<AttributeType> briritixSASLGSSAPIUserMatchAttrImpl = at("briritixSASLGSSAPIUserMatchAttr", "uid");
	public static final SchemaAttribute<AttributeType> briritixSASLGenericUserMatchAttrImpl = at("briritixSASLGenericUserMatchAttr", "uid");
	public static final SchemaAttribute<AttributeType> briritixSASLGSSAPIFullMatchAttrImpl = at("briritixSASLGSSAPIFullMatchAttr", "uid");
	public static final SchemaAttribute<AttributeType> briritixSASLGenericFullMatchAttrImpl = at("briritixSASLGenericFullMatchAttr", "mail");

	private static SchemaAttribute<AttributeType> at(String name, String type) {
		try {
			return new SchemaAttribute<>(name, new AttributeType(type));
		} catch (Exception e) {
			return new SchemaAttribute<>(name, null);
		}
	}
}
