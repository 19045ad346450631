// Stand-in for the maker's absent directory configuration library: the DSA's main configuration entry (cn=configuration), a local copy with write-back.
package com.briritix.dsapi.config;

import java.util.ArrayList;
import java.util.List;

import com.briritix.asn.BitString;
import com.briritix.asn.modules.DSE.TLSSupportFlags;
import com.briritix.asn.modules.DSE.TLSVerifyClient;
import com.briritix.dsapi.AttributeType;
import com.briritix.dsapi.DN;
import com.briritix.dsapi.internal.BriritixDirectorySession;
import com.briritix.dsapi.syntax.AccessPoint;
import com.briritix.dsapi.syntax.MonitorMode;
import com.briritix.dsapi.syntax.NetworkAddress;
import com.briritix.dsapi.syntax.PresentationAddress;
import com.unboundid.ldap.sdk.Entry;

public class ConfigEntry extends ConfigObject {
	/** Highest bit number looked at when a bit string is stored. */
	private static final int MAX_BITS = 64;

	ConfigEntry(BriritixDirectorySession ds, Entry e) {
		super(ds, e);
	}

	public BriritixDirectorySession getBriritixDirectorySession() {
		return ds;
	}

	public DN getDSADN() {
		return getDn("dsaDN");
	}

	public PresentationAddress getPA() {
		String s = str("presentationAddress");
		if (s != null) {
			try {
				return new PresentationAddress(s);
			} catch (Exception e) {
				// fall through to an empty address
			}
		}
		return new PresentationAddress(new ArrayList<NetworkAddress>());
	}

	public void setPA(PresentationAddress pa) {
		setStr("presentationAddress", pa == null ? null : pa.toString());
	}

	public AccessPoint getSuperiorKnowledge() {
		DN name = getDn("superiorKnowledgeDN");
		String pa = str("superiorKnowledgeAddress");
		if (name == null)
			return null;
		try {
			return new AccessPoint(name, pa == null ? new PresentationAddress(new ArrayList<NetworkAddress>()) : new PresentationAddress(pa));
		} catch (Exception e) {
			return null;
		}
	}

	public void setSuperiorKnowledge(AccessPoint ap) {
		setDn("superiorKnowledgeDN", ap == null ? null : ap.getName());
		setStr("superiorKnowledgeAddress", ap == null || ap.getPresentationAddress() == null ? null : ap.getPresentationAddress().toString());
	}

	public void addObjectClass(String oc) {
		List<String> v = values("objectClass");
		for (String s : v)
			if (s.equalsIgnoreCase(oc))
				return;
		v.add(oc);
		setValues("objectClass", v);
	}

	public void removeObjectClass(String oc) {
		List<String> v = values("objectClass");
		v.removeIf(s -> s.equalsIgnoreCase(oc));
		setValues("objectClass", v);
	}

	// ---- failover role

	public boolean isStandAlone() {
		return getDn("failoverGroup") == null;
	}

	public boolean isFailoverMirror() {
		if (isStandAlone())
			return false;
		DN master = getFailoverMaster();
		return master == null || !master.equals(getDSADN());
	}

	public boolean isStandAloneOrMaster() {
		return !isFailoverMirror();
	}

	public boolean getFailoverEnabled() {
		return !isStandAlone();
	}

	public DN getFailoverMaster() {
		return getDn("failoverMaster");
	}

	public void setFailoverMaster(DN dn) {
		setDn("failoverMaster", dn);
	}

	public void setFailoverTarget(DN dn) {
		setDn("failoverTarget", dn);
	}

	@Override
	public void commit() throws ConfigOpFailedException {
		// The stand-in server hands over at once: the requested target becomes the master it reports.
		DN target = getDn("failoverTarget");
		if (target != null && !isStandAlone())
			setFailoverMaster(target);
		boolean failover = changed("failoverMaster") || changed("failoverGroup") || changed("failoverTarget");
		super.commit();
		if (failover)
			ConfigManager.reportFailover(this, null);
	}

	// ---- operation

	public ChainPolicy getChainPolicy() {
		String s = str("chainPolicy");
		for (ChainPolicy p : ChainPolicy.values())
			if (p.name().equalsIgnoreCase(s))
				return p;
		return ChainPolicy.values()[0];
	}

	public void setChainPolicy(ChainPolicy p) {
		setStr("chainPolicy", p == null ? null : p.name());
	}

	public boolean getPagingDisabled() {
		return isTrue("pagingDisabled");
	}

	public void setPagingDisabled(boolean b) {
		setBool("pagingDisabled", b);
	}

	public boolean getSortingDisabled() {
		return isTrue("sortingDisabled");
	}

	public void setSortingDisabled(boolean b) {
		setBool("sortingDisabled", b);
	}

	public Boolean getShadowOnChangeOpen() {
		return getBool("shadowOnChangeOpen");
	}

	public void setShadowOnChangeOpen(boolean b) {
		setBool("shadowOnChangeOpen", b);
	}

	// ---- SNMP monitoring flags, stored by flag name

	public MonitorMode getMonitorMode() {
		List<String> v = values("monitorMode");
		if (v.isEmpty())
			return null;
		MonitorMode m = new MonitorMode();
		for (MonitorMode.Flag f : MonitorMode.Flag.values())
			for (String s : v)
				if (f.name().equalsIgnoreCase(s))
					m.setFlag(f);
		return m;
	}

	public void setMonitorMode(MonitorMode m) {
		List<String> v = new ArrayList<>();
		if (m != null)
			for (MonitorMode.Flag f : MonitorMode.Flag.values())
				if (m.hasFlag(f))
					v.add(f.name());
		setValues("monitorMode", v);
	}

	// ---- TLS values that need a conversion

	public List<String> getTlsConfiguredCipherSuites() {
		List<String> v = values("tlsConfiguredCipherSuites");
		return v.isEmpty() ? null : v;
	}

	public void setTlsConfiguredCipherSuites(List<Integer> suites) {
		List<String> v = new ArrayList<>();
		if (suites != null)
			for (Integer i : suites)
				v.add(String.valueOf(i));
		setValues("tlsConfiguredCipherSuites", v);
	}

	public TLSSupportFlags getTlsSupportFlags() {
		BitString b = getBits("tlsSupportFlags");
		return b == null ? null : new TLSSupportFlags(b);
	}

	public void setTlsSupportFlags(TLSSupportFlags f) {
		setBits("tlsSupportFlags", f == null ? null : f.getValue());
	}

	public TLSVerifyClient getTlsVerifyClient() {
		BitString b = getBits("tlsVerifyClient");
		return b == null ? null : new TLSVerifyClient(b);
	}

	public void setTlsVerifyClient(TLSVerifyClient c) {
		setBits("tlsVerifyClient", c == null ? null : c.getValue());
	}

	/** A bit string is stored as the numbers of its set bits, comma separated ("-" when none is set). */
	private BitString getBits(String a) {
		String s = str(a);
		if (s == null)
			return null;
		BitString b = new BitString();
		for (String n : s.split(",")) {
			try {
				b.setBit(Integer.parseInt(n.trim()), true);
			} catch (NumberFormatException e) {
				// "-" or junk: no bit
			}
		}
		return b;
	}

	private void setBits(String a, BitString b) {
		if (b == null) {
			setStr(a, null);
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < MAX_BITS; i++)
			if (b.getBit(i))
				sb.append(sb.length() == 0 ? "" : ",").append(i);
		setStr(a, sb.length() == 0 ? "-" : sb.toString());
	}

	// ---- password policy

	public List<String> getPwdConfiguredSchemeComparators() {
		List<String> v = values("pwdConfiguredSchemeComparators");
		return v.isEmpty() ? null : v;
	}

	public void setPwdConfiguredSchemeComparators(List<String> v) {
		setValues("pwdConfiguredSchemeComparators", v);
	}

	// ---- plain values

	public Integer getAdminSizeLimit() {
		return getInt("adminSizeLimit");
	}

	public void setAdminSizeLimit(Integer v) {
		setInt("adminSizeLimit", v);
	}

	public Integer getAdminLookThruLimit() {
		return getInt("adminLookThruLimit");
	}

	public void setAdminLookThruLimit(Integer v) {
		setInt("adminLookThruLimit", v);
	}

	public Integer getAdminTimeLimit() {
		return getInt("adminTimeLimit");
	}

	public void setAdminTimeLimit(Integer v) {
		setInt("adminTimeLimit", v);
	}

	public Integer getMinSearchLevel() {
		return getInt("minSearchLevel");
	}

	public void setMinSearchLevel(Integer v) {
		setInt("minSearchLevel", v);
	}

	public Integer getPagedResultsGCInterval() {
		return getInt("pagedResultsGCInterval");
	}

	public void setPagedResultsGCInterval(Integer v) {
		setInt("pagedResultsGCInterval", v);
	}

	public Integer getPagedResultsTimeout() {
		return getInt("pagedResultsTimeout");
	}

	public void setPagedResultsTimeout(Integer v) {
		setInt("pagedResultsTimeout", v);
	}

	public Integer getShadowRetryDelay() {
		return getInt("shadowRetryDelay");
	}

	public void setShadowRetryDelay(Integer v) {
		setInt("shadowRetryDelay", v);
	}

	public Integer getShadowFailDelay() {
		return getInt("shadowFailDelay");
	}

	public void setShadowFailDelay(Integer v) {
		setInt("shadowFailDelay", v);
	}

	public Integer getShadowPrunePeriod() {
		return getInt("shadowPrunePeriod");
	}

	public void setShadowPrunePeriod(Integer v) {
		setInt("shadowPrunePeriod", v);
	}

	public Integer getBriritixSASLMinSSF() {
		return getInt("briritixSASLMinSSF");
	}

	public void setBriritixSASLMinSSF(Integer v) {
		setInt("briritixSASLMinSSF", v);
	}

	public Integer getBriritixSASLMaxSSF() {
		return getInt("briritixSASLMaxSSF");
	}

	public void setBriritixSASLMaxSSF(Integer v) {
		setInt("briritixSASLMaxSSF", v);
	}

	public Integer getBriritixSASLGSSAPIRule() {
		return getInt("briritixSASLGSSAPIRule");
	}

	public void setBriritixSASLGSSAPIRule(Integer v) {
		setInt("briritixSASLGSSAPIRule", v);
	}

	public Integer getBriritixSASLGenericRule() {
		return getInt("briritixSASLGenericRule");
	}

	public void setBriritixSASLGenericRule(Integer v) {
		setInt("briritixSASLGenericRule", v);
	}

	public Integer getTlsSessionCacheTimeout() {
		return getInt("tlsSessionCacheTimeout");
	}

	public void setTlsSessionCacheTimeout(Integer v) {
		setInt("tlsSessionCacheTimeout", v);
	}

	public Integer getTlsVerifyDepth() {
		return getInt("tlsVerifyDepth");
	}

	public void setTlsVerifyDepth(Integer v) {
		setInt("tlsVerifyDepth", v);
	}

	public Integer getTlsLDAPport() {
		return getInt("tlsLDAPport");
	}

	public void setTlsLDAPport(Integer v) {
		setInt("tlsLDAPport", v);
	}

	public Integer getDsaStrongAuthLDAPport() {
		return getInt("dsaStrongAuthLDAPport");
	}

	public void setDsaStrongAuthLDAPport(Integer v) {
		setInt("dsaStrongAuthLDAPport", v);
	}

	public Integer getPwdMaxAge() {
		return getInt("pwdMaxAge");
	}

	public void setPwdMaxAge(Integer v) {
		setInt("pwdMaxAge", v);
	}

	public Integer getPwdMinAge() {
		return getInt("pwdMinAge");
	}

	public void setPwdMinAge(Integer v) {
		setInt("pwdMinAge", v);
	}

	public Integer getPwdExpireWarning() {
		return getInt("pwdExpireWarning");
	}

	public void setPwdExpireWarning(Integer v) {
		setInt("pwdExpireWarning", v);
	}

	public Integer getPwdMaxFailure() {
		return getInt("pwdMaxFailure");
	}

	public void setPwdMaxFailure(Integer v) {
		setInt("pwdMaxFailure", v);
	}

	public Integer getPwdMaxDelay() {
		return getInt("pwdMaxDelay");
	}

	public void setPwdMaxDelay(Integer v) {
		setInt("pwdMaxDelay", v);
	}

	public Integer getPwdMinDelay() {
		return getInt("pwdMinDelay");
	}

	public void setPwdMinDelay(Integer v) {
		setInt("pwdMinDelay", v);
	}

	public Integer getPwdMinLength() {
		return getInt("pwdMinLength");
	}

	public void setPwdMinLength(Integer v) {
		setInt("pwdMinLength", v);
	}

	public Integer getPwdMaxLength() {
		return getInt("pwdMaxLength");
	}

	public void setPwdMaxLength(Integer v) {
		setInt("pwdMaxLength", v);
	}

	public Integer getPwdGraceAuthNLimit() {
		return getInt("pwdGraceAuthNLimit");
	}

	public void setPwdGraceAuthNLimit(Integer v) {
		setInt("pwdGraceAuthNLimit", v);
	}

	public Integer getPwdMaxIdle() {
		return getInt("pwdMaxIdle");
	}

	public void setPwdMaxIdle(Integer v) {
		setInt("pwdMaxIdle", v);
	}

	public Integer getPwdGraceExpiry() {
		return getInt("pwdGraceExpiry");
	}

	public void setPwdGraceExpiry(Integer v) {
		setInt("pwdGraceExpiry", v);
	}

	public Integer getPwdHistoryDuration() {
		return getInt("pwdHistoryDuration");
	}

	public void setPwdHistoryDuration(Integer v) {
		setInt("pwdHistoryDuration", v);
	}

	public Integer getPwdLockoutDuration() {
		return getInt("pwdLockoutDuration");
	}

	public void setPwdLockoutDuration(Integer v) {
		setInt("pwdLockoutDuration", v);
	}

	public Integer getPwdFailureCountInterval() {
		return getInt("pwdFailureCountInterval");
	}

	public void setPwdFailureCountInterval(Integer v) {
		setInt("pwdFailureCountInterval", v);
	}

	public Integer getPwdInHistory() {
		return getInt("pwdInHistory");
	}

	public void setPwdInHistory(Integer v) {
		setInt("pwdInHistory", v);
	}

	public Integer getPwdCheckQuality() {
		return getInt("pwdCheckQuality");
	}

	public void setPwdCheckQuality(Integer v) {
		setInt("pwdCheckQuality", v);
	}

	public Boolean getSNMP() {
		return getBool("snmp");
	}

	public void setSNMP(Boolean v) {
		setBool("snmp", v);
	}

	public Boolean getBriritixSASLAllowAnonymous() {
		return getBool("briritixSASLAllowAnonymous");
	}

	public void setBriritixSASLAllowAnonymous(Boolean v) {
		setBool("briritixSASLAllowAnonymous", v);
	}

	public Boolean getBriritixSASLAllowPlain() {
		return getBool("briritixSASLAllowPlain");
	}

	public void setBriritixSASLAllowPlain(Boolean v) {
		setBool("briritixSASLAllowPlain", v);
	}

	public Boolean getTlsCheckCRLs() {
		return getBool("tlsCheckCRLs");
	}

	public void setTlsCheckCRLs(Boolean v) {
		setBool("tlsCheckCRLs", v);
	}

	public Boolean getTlsDontTrustIdentities() {
		return getBool("tlsDontTrustIdentities");
	}

	public void setTlsDontTrustIdentities(Boolean v) {
		setBool("tlsDontTrustIdentities", v);
	}

	public Boolean getDsaStrongAuthCheckCRLs() {
		return getBool("dsaStrongAuthCheckCRLs");
	}

	public void setDsaStrongAuthCheckCRLs(Boolean v) {
		setBool("dsaStrongAuthCheckCRLs", v);
	}

	public Boolean getPwdLockOut() {
		return getBool("pwdLockOut");
	}

	public void setPwdLockOut(Boolean v) {
		setBool("pwdLockOut", v);
	}

	public Boolean getPwdAutoMigrate() {
		return getBool("pwdAutoMigrate");
	}

	public void setPwdAutoMigrate(Boolean v) {
		setBool("pwdAutoMigrate", v);
	}

	public Boolean getPwdAllowUserChange() {
		return getBool("pwdAllowUserChange");
	}

	public void setPwdAllowUserChange(Boolean v) {
		setBool("pwdAllowUserChange", v);
	}

	public Boolean getPwdMustChange() {
		return getBool("pwdMustChange");
	}

	public void setPwdMustChange(Boolean v) {
		setBool("pwdMustChange", v);
	}

	public Boolean getPwdSafeModify() {
		return getBool("pwdSafeModify");
	}

	public void setPwdSafeModify(Boolean v) {
		setBool("pwdSafeModify", v);
	}

	public String getAgentXSocket() {
		return str("agentXSocket");
	}

	public void setAgentXSocket(String v) {
		setStr("agentXSocket", v);
	}

	public String getSASLAvailableMechanisms() {
		return str("saslAvailableMechanisms");
	}

	public void setSASLAvailableMechanisms(String v) {
		setStr("saslAvailableMechanisms", v);
	}

	public String getBriritixSASLGSSAPIRealm() {
		return str("briritixSASLGSSAPIRealm");
	}

	public void setBriritixSASLGSSAPIRealm(String v) {
		setStr("briritixSASLGSSAPIRealm", v);
	}

	public String getBriritixSASLGenericDomain() {
		return str("briritixSASLGenericDomain");
	}

	public void setBriritixSASLGenericDomain(String v) {
		setStr("briritixSASLGenericDomain", v);
	}

	public String getTlsKeyInfoPaths() {
		return str("tlsKeyInfoPaths");
	}

	public void setTlsKeyInfoPaths(String v) {
		setStr("tlsKeyInfoPaths", v);
	}

	public String getTlsDHParamsPath() {
		return str("tlsDHParamsPath");
	}

	public void setTlsDHParamsPath(String v) {
		setStr("tlsDHParamsPath", v);
	}

	public String getTlsRandomSeedPath() {
		return str("tlsRandomSeedPath");
	}

	public void setTlsRandomSeedPath(String v) {
		setStr("tlsRandomSeedPath", v);
	}

	public String getTlsLDAPhost() {
		return str("tlsLDAPhost");
	}

	public void setTlsLDAPhost(String v) {
		setStr("tlsLDAPhost", v);
	}

	public String getDsaStrongAuthP12file() {
		return str("dsaStrongAuthP12file");
	}

	public void setDsaStrongAuthP12file(String v) {
		setStr("dsaStrongAuthP12file", v);
	}

	public String getDsaStrongAuthPPHRfile() {
		return str("dsaStrongAuthPPHRfile");
	}

	public void setDsaStrongAuthPPHRfile(String v) {
		setStr("dsaStrongAuthPPHRfile", v);
	}

	public String getDsaStrongAuthLDAPhost() {
		return str("dsaStrongAuthLDAPhost");
	}

	public void setDsaStrongAuthLDAPhost(String v) {
		setStr("dsaStrongAuthLDAPhost", v);
	}

	public String getPwdAttribute() {
		return str("pwdAttribute");
	}

	public void setPwdAttribute(String v) {
		setStr("pwdAttribute", v);
	}

	public String getPwdConfiguredSchemeGenerators() {
		return str("pwdConfiguredSchemeGenerators");
	}

	public void setPwdConfiguredSchemeGenerators(String v) {
		setStr("pwdConfiguredSchemeGenerators", v);
	}

	public DN getBriritixSASLGSSAPIBase() {
		return getDn("briritixSASLGSSAPIBase");
	}

	public void setBriritixSASLGSSAPIBase(DN v) {
		setDn("briritixSASLGSSAPIBase", v);
	}

	public DN getBriritixSASLGenericBase() {
		return getDn("briritixSASLGenericBase");
	}

	public void setBriritixSASLGenericBase(DN v) {
		setDn("briritixSASLGenericBase", v);
	}

	public DN getBriritixSASLGSSAPIUsers() {
		return getDn("briritixSASLGSSAPIUsers");
	}

	public void setBriritixSASLGSSAPIUsers(DN v) {
		setDn("briritixSASLGSSAPIUsers", v);
	}

	public DN getBriritixSASLGenericUsers() {
		return getDn("briritixSASLGenericUsers");
	}

	public void setBriritixSASLGenericUsers(DN v) {
		setDn("briritixSASLGenericUsers", v);
	}

	public AttributeType getBriritixSASLGSSAPINamingAttr() {
		return getAt("briritixSASLGSSAPINamingAttr");
	}

	public void setBriritixSASLGSSAPINamingAttr(AttributeType v) {
		setAt("briritixSASLGSSAPINamingAttr", v);
	}

	public AttributeType getBriritixSASLGenericNamingAttr() {
		return getAt("briritixSASLGenericNamingAttr");
	}

	public void setBriritixSASLGenericNamingAttr(AttributeType v) {
		setAt("briritixSASLGenericNamingAttr", v);
	}

	public AttributeType getBriritixSASLGSSAPIRealmMatchAttr() {
		return getAt("briritixSASLGSSAPIRealmMatchAttr");
	}

	public void setBriritixSASLGSSAPIRealmMatchAttr(AttributeType v) {
		setAt("briritixSASLGSSAPIRealmMatchAttr", v);
	}

	public AttributeType getBriritixSASLGenericDomainMatchAttr() {
		return getAt("briritixSASLGenericDomainMatchAttr");
	}

	public void setBriritixSASLGenericDomainMatchAttr(AttributeType v) {
		setAt("briritixSASLGenericDomainMatchAttr", v);
	}

	public AttributeType getBriritixSASLGSSAPIFullMatchAttr() {
		return getAt("briritixSASLGSSAPIFullMatchAttr");
	}

	public void setBriritixSASLGSSAPIFullMatchAttr(AttributeType v) {
		setAt("briritixSASLGSSAPIFullMatchAttr", v);
	}

	public AttributeType getBriritixSASLGenericFullMatchAttr() {
		return getAt("briritixSASLGenericFullMatchAttr");
	}

	public void setBriritixSASLGenericFullMatchAttr(AttributeType v) {
		setAt("briritixSASLGenericFullMatchAttr", v);
	}

	public AttributeType getBriritixSASLGSSAPIUserMatchAttr() {
		return getAt("briritixSASLGSSAPIUserMatchAttr");
	}

	public void setBriritixSASLGSSAPIUserMatchAttr(AttributeType v) {
		setAt("briritixSASLGSSAPIUserMatchAttr", v);
	}

	public AttributeType getBriritixSASLGenericUserMatchAttr() {
		return getAt("briritixSASLGenericUserMatchAttr");
	}

	public void setBriritixSASLGenericUserMatchAttr(AttributeType v) {
		setAt("briritixSASLGenericUserMatchAttr", v);
	}

	public List<String> getTlsTrustAnchor() {
		return values("tlsTrustAnchor");
	}

	public void setTlsTrustAnchor(List<String> v) {
		setValues("tlsTrustAnchor", v);
	}

	public List<String> getTlsOtherCertificates() {
		return values("tlsOtherCertificates");
	}

	public void setTlsOtherCertificates(List<String> v) {
		setValues("tlsOtherCertificates", v);
	}

	public List<String> getDsaStrongAuthTrustAnchor() {
		return values("dsaStrongAuthTrustAnchor");
	}

	public void setDsaStrongAuthTrustAnchor(List<String> v) {
		setValues("dsaStrongAuthTrustAnchor", v);
	}

	public List<String> getDsaStrongAuthCertificate() {
		return values("dsaStrongAuthCertificate");
	}

	public void setDsaStrongAuthCertificate(List<String> v) {
		setValues("dsaStrongAuthCertificate", v);
	}
}
