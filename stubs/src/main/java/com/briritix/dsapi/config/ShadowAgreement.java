// Stand-in for the maker's absent directory configuration library: a shadowing agreement entry (common part of supplier and consumer agreements), a local copy with write-back.
package com.briritix.dsapi.config;

import java.util.Date;

import com.briritix.dsapi.BadValueException;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.DSAPIException;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.util.StaticUtils;

public abstract class ShadowAgreement extends ConfigObject {
	ShadowAgreement(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	abstract String role();

	/** The agreement's name: an entry named by its role and ID below the peer's DN. */
	public DN getDN() {
		try {
			com.unboundid.ldap.sdk.DN peer = new com.unboundid.ldap.sdk.DN(str("peerDSA"));
			return toDN(new com.unboundid.ldap.sdk.DN(new RDN("cn", role() + " " + getAgreementID()), peer).toString());
		} catch (LDAPException e) {
			return null;
		}
	}

	public DN getPeer() {
		return getDn("peerDSA");
	}

	public DN getShadowPrefix() {
		return getDn("shadowPrefix");
	}

	public Integer getAgreementID() {
		return getInt("agreementID");
	}

	public Integer getAgreementVersion() {
		return getInt("agreementVersion");
	}

	public void setAgreementVersion(Integer v) {
		setInt("agreementVersion", v);
	}

	public Boolean getEnabled() {
		return getBool("enabled");
	}

	public void setEnabled(Boolean b) {
		setBool("enabled", b);
	}

	public Boolean getOnChange() {
		return isTrue("onChange");
	}

	public void setOnChange(Boolean b) {
		setBool("onChange", b);
	}

	public Boolean getSupplierInitiated() {
		return isTrue("supplierInitiated");
	}

	public void setSupplierInitiated(Boolean b) {
		setBool("supplierInitiated", b);
	}

	public Integer getUpdateInterval() {
		return getInt("updateInterval");
	}

	public void setUpdateInterval(Integer v) {
		setInt("updateInterval", v);
	}

	public Integer getWindowSize() {
		return getInt("windowSize");
	}

	public void setWindowSize(Integer v) {
		setInt("windowSize", v);
	}

	public Boolean getOtherTimes() {
		return getBool("otherTimes");
	}

	public void setOtherTimes(Boolean b) {
		setBool("otherTimes", b);
	}

	/** Time of the pending forced update, when one is requested. */
	public String getBeginTime() {
		return str("forceUpdateTime");
	}

	public Date lastSuccessTime() {
		return time("lastSuccessTime");
	}

	public Date lastUpdateTime() {
		return time("lastUpdateTime");
	}

	public Integer lastError() {
		return getInt("lastError");
	}

	public String lastErrorString() {
		return str("lastErrorString");
	}

	public Date lastErrorTime() {
		return time("lastErrorTime");
	}

	private Date time(String a) {
		String s = str(a);
		try {
			return s == null ? null : StaticUtils.decodeGeneralizedTime(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** Asks the supplier to update the consumer at the given generalized time (null = now); the server carries it out. */
	public void forceUpdate(String generalizedTimeOrNull, boolean total) throws DSAPIException {
		String when;
		try {
			when = generalizedTimeOrNull == null ? StaticUtils.encodeGeneralizedTime(new Date())
					: StaticUtils.encodeGeneralizedTime(StaticUtils.decodeGeneralizedTime(generalizedTimeOrNull));
		} catch (Exception e) {
			throw new BadValueException("Not a generalized time: " + generalizedTimeOrNull);
		}
		try {
			conn(ds).modify(entryDn, new Modification(ModificationType.REPLACE, "forceUpdateTime", when),
					new Modification(ModificationType.REPLACE, "forceUpdateTotal", total ? "TRUE" : "FALSE"));
		} catch (LDAPException e) {
			throw new ConfigOpFailedException("Cannot request the update: " + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return role() + " agreement " + getAgreementID() + " with " + getPeer() + " for " + getShadowPrefix();
	}
}
