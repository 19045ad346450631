package com.briritix.d3m.images;

import com.briritix.swt.SWTResourceManager;
import com.briritix.swt.icons.Icon;

import org.eclipse.swt.graphics.Image;

/**
 * A class for holding images that are used by d3m, and which are loaded from
 * resources (files in the d3m or maybe other projects). 
 * 
 */
public class D3MImages {
  // d3m application icon
  public static final Image applicationIcon = SWTResourceManager.getImage(D3MImages.class, "mvc.ico"); //$NON-NLS-1$
  
  /**
   * Every field is filled once, when the class is first initialised, and holds one Image shared by
   * all users of the class.
   */
  public static Image leftArrowIcon = Icon.get("common/left-arrow.png");
  public static Image rightArrowIcon =Icon.get("common/right-arrow.png");
  
  /**
   * Apart from applicationIcon these fields are not final. Assigning one changes what later
   * readers get, but not fields already initialised from it, such as masterOnlineIcon.
   */
  public static Image upArrowIcon = Icon.get("common/up-arrow.png");
  public static Image downArrowIcon = Icon.get("common/down-arrow.png");
  
  public static Image warnIcon = Icon.get("common/warning_triangle_16.png");
  public static Image errorIcon = Icon.get("common/error_triangle_16.png");
  
  /**
   * The three PKCS#12 icons are kept side by side, so a single identity can show its decrypt,
   * error or no-decrypt state.
   */
  public static Image p12Icon = Icon.get("sodium/misc/p12_decrypt.png");
  public static Image p12ErrorIcon = Icon.get("sodium/misc/p12_error.png");
  public static Image p12NonDecryptIcon = Icon.get("sodium/misc/p12_noDecrypt.png");
  
  /**
   * One icon per bind type (anonymous, simple, strong), kept together so the three match in size.
   */
  public static Image anonBindIcon = Icon.get("common/bound_anon_16.png");
  public static Image simpleBindIcon = Icon.get("common/bound_simple_16.png");
  public static Image strongBindIcon = Icon.get("common/bound_strong_16.png");
  
  /**
   * Separate from the mvc circle icons further down, which are used for DSA and group status.
   */
  public static Image greenCircleIcon = Icon.get("common/greencircle.png");
  
  public static Image certIcon = Icon.get("sodiumca/cert.png");
  
  public static Image configIcon = Icon.get("common/config.png");
  public static Image scanIcon = Icon.get("common/stock_hyperlink-internet-search.png");
  public static Image x509Icon = Icon.get("common/stock_certificate.png");
  
  /** Used in [logical] tree in the profile view */
  public static Image dsaOfflineIcon = Icon.get("mvc/redcircle-blackexclaim.png");
  /** Used in [logical] tree in the profile view */
  public static Image dsaOnlineIcon = Icon.get("mvc/greencircle.png");
  /** Used in [logical] tree in the profile view */
  public static Image dsaProbingIcon = Icon.get("mvc/twocirclingarrows.png");
  /** Used in [logical] tree in the profile view */
  public static Image dsaUnknownIcon = Icon.get("mvc/greycircle-bluequestion.png");
  
  /** Used in [logical] tree in the profile view */
  public static Image groupIcon = Icon.get("mvc/threebluecircle.png");
  /** Used in [logical] tree in the profile view */
  public static Image groupOfflineIcon = Icon.get("mvc/threeredcircle-blackexclaim.png");  
  /** Used in [logical] tree in the profile view */
  public static Image groupOnlineIcon = Icon.get("mvc/threegreencircle.png");
  
  /** Used in the [physical] tree in profile view and the infomarker (servers in the group at various states) */
  public static Image memberErrorsIcon = Icon.get("mvc/orangesemi-bluequestion.png");
  /** Used in the [physical] tree in profile view and the infomarker (no online server in the group) */
  public static Image memberOfflineIcon = Icon.get("mvc/redsemi-blackquestion.png");
  /** Used in the [physical] tree in profile view and the infomarker (all servers in group online) */
  public static Image memberOnlineIcon = Icon.get("mvc/greensemi.png");
  /** Used in the [physical] tree in profile view and the infomarker (0 servers in group) */
  public static Image memberUnknownIcon = Icon.get("mvc/greysemi-bluequestion.png");
  
  /** Icons representing the status of a master must be consistent with icons used to represent status of the member to which this master belongs. Use memberOfflineIcon instead. */
  public static Image masterOfflineIcon = memberOfflineIcon;
  /** Icons representing the status of a master must be consistent with icons used to represent status of the member to which this master belongs. Use dsaOnlineIcon instead. */
  public static Image masterOnlineIcon = dsaOnlineIcon;

  /** A small arrow pointing to the right, used as a node indicator - collapsed DN etc */
  public static Image collapsedIcon = Icon.get("common/black-right-arrow16.png");
  /** A small arrow pointing down, used as a node indicator - expanded DN etc */
  public static Image expandedIcon = Icon.get("common/black-down-arrow16.png");
  
  /** Used in ShadowAgreement GUI */
  public static Image agreementWarningIcon = Icon.get("mvc/orangecircle-bluequestion.png");
}
