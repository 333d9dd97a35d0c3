/*
 * Holds the browser's settings as public mutable fields with no methods, so callers read and write
 * them directly with no validation, copying or locking. A new instance starts with every flag
 * false, every number 0 and every string null, apart from the fields marked below with other
 * defaults.
 */
package jp.norletor.pigsty.HabitBrowser.Features.Browser.Model;

public class ConfigrationStatus {
	public boolean isHardwareRendering = false;
	public boolean isCheckMemory = false;
	public int allMenuPanelTextSize = 0;
	public boolean isShowTabtoolbarOnSpeeddial = false;
	public boolean isShowActionToolbarOnSpeeddial = false;
	public boolean isLockScrollDirection = false;
	public boolean isSmoothlyLoadPage = false;
	/**
	 * Each isLink...Scroll flag pairs with the int ...ScrollType field after it, and the same
	 * pairing holds for the tab toolbar, tab list and address bar fields; no range is checked on
	 * the type here.
	 */
	public boolean isLinkActiontoolbarScroll = false;
	public int linkActiontoolbarScrollType = 0;
	public boolean isLinkTabtoolbarScroll = false;
	public int linkTabtoolbarScrollType = 0;
	public boolean isLinkTabListScroll = false;
	public int linkTabListScrollType = 0;
	public boolean isRemoveAdBlockElement = false;
	public boolean isStopHeavyJavaScript = false;
	public boolean isScrollTabtoolbar = false;
	public boolean isScrollTablist = false;
	public boolean isShowTabtoolbarDelete = false;
	public boolean isShowTabListDelete = false;
	public boolean isShowTabListTitle = false;
	public boolean isFocusAddressbar = false;
	public boolean isApplyUrlPatternToAddressbar = false;
	public boolean isUseDownloadSupport = false;
	public int screenLotation = 0;
	/**
	 * Two separate cache counts, one per tab and one overall; both start at 0 and nothing here
	 * keeps them consistent with each other.
	 */
	public int fastBackCacheCountTab = 0;
	public int fastBackCacheCountAll = 0;
	public boolean isLayoutChanging = false;
	public boolean isShowKeyboard = false;
	public boolean isShowSystemBar = false;
	public boolean isEnableUIAnimation = false;
	public boolean isEnableTabAnimation = false;
	public boolean isEnableTryAction = false;
	public boolean isNightMode = false;
	public boolean isFullscreen = false;
	public boolean isSleepMode = false;
	public boolean isEnableFlick = false;
	public boolean isEnableProxy = false;
	public boolean isEnableTabLoop = false;
	public boolean isShowTabToolbar = false;
	public boolean isTabToolbarHideFullscreen = false;
	public boolean isTabToolbarLinkMenu = false;
	public boolean isLinkNewTab = false;
	public boolean isLinkExternalNewTab = false;
	/**
	 * Starts true, one of the few flags on by default.
	 */
	public boolean isUseAdblock = true;
	public boolean isShowAllProgress = false;
	public boolean isViewVideoTagSourceUrl = false;
	/**
	 * Also defaults to true.
	 */
	public boolean isReplaceOldEnbedContent = true;
	public boolean isTryPostDownload = false;
	public boolean isEnableTextareaWindow = false;
	public boolean isEnableTextfieldWindow = false;
	public boolean isForceDraw = false;
	public boolean isHideBarOnKeyboardShowing = false;
	public int preloadSttings = 0;
	public boolean isQuickmenuTriggerSlide = false;
	public boolean isShowMenuNameQuickmenu = false;
	public boolean isTabToolbarShowTop = false;
	public boolean isActionToolbarShowTop = false;
	public boolean isActionToolbarShowLongPressIcon = false;
	public boolean isActionToolbarVerticalSort = false;
	public boolean isActionToolbarFullscreenHidden = false;
	public boolean isActionToolbarShowAlways = false;
	public boolean isActionToolbarLinkMenu = false;
	public boolean isShowMenuNameActionToolbar = false;
	public int addTabLocation = 0;
	public int deleteFocusLocation = 0;
	/**
	 * This flag and the next two default to true.
	 */
	public boolean isDisableBackgroundTab = true;
	public boolean isDisableHideTab = true;
	public boolean isShowBackgroundTabToast = true;
	/**
	 * Defaults to 2 rather than 0 like the other ints.
	 */
	public int fastBackMode = 2;
	/**
	 * Defaults to true.
	 */
	public boolean isEnableSendDNT = true;
	/**
	 * Null until set; the same holds for charset and defaultZoom.
	 */
	public String defaultUserAgent = null;
	public boolean isInverted = false;
	public boolean isUseScrollbar = false;
	public boolean isAutofit = false;
	public boolean isAutoTextReflow = false;
	/**
	 * Defaults to 100 rather than 0.
	 */
	public int textReflowRate = 100;
	public boolean isViewport = false;
	public int plugin = 0;
	public boolean isPrivatemode = false;
	public boolean isSaveFormdata = false;
	public boolean isSavePassword = false;
	public boolean isEnableGeolocation = false;
	public boolean isEnableJavaScript = false;
	public boolean isEnablePopup = false;
	public boolean isEnableCookie = false;
	public String charset = null;
	public boolean isEnableBlank = false;
	public boolean isEnableImage = false;
	/**
	 * Kept as a String, unlike the int doubleTapZoom after it.
	 */
	public String defaultZoom = null;
	public int doubleTapZoom = 0;
	public boolean isUserScalable = false;
	public boolean allView = false;
	public int textSize = 0;
	public int minimumFontSize = 0;
	/**
	 * A long id rather than an int, starting at 0.
	 */
	public long userAgentId = 0;
	public boolean isDownloadPdf = false;
	public boolean isShowScaleButton = false;
	public int cacheSettings = 0;
	public int fileAccess = 0;
	public boolean enableContentAccess = false;
	/**
	 * Defaults to 3 rather than 0.
	 */
	public int gestureSensitive = 3;
	public boolean isDisableGestureWhenZoom = false;
	public boolean isUseGesture = false;
	public boolean isLinkAddressbarScroll = false;
	public int linkAddressbarScrollType = 0;
	public boolean isSaveTabCrash = false;
	public boolean isCloseLockActiveTab = false;
	public boolean isShowFavicon = false;
	public boolean isDisableGestureSimpleWhenZoom = false;
	public boolean isEnableScrollAnimation = false;
	public boolean isEnableZoom = false;
	/**
	 * Held as a String with default "1", the only string field that is not null at start.
	 */
	public String movieMusicAction = "1";
	public boolean isAutoSizeText = false;
}
