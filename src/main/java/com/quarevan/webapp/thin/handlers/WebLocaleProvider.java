/*
 * Supplies a web session's translated strings and date formats, taken either from a saved file
 * under the DLOCALE directory named locale_domain_version.lcl or from the locale's own string
 * table loaded through the server session. The constructor runs initLocale, which first moves
 * files saved under other versions of the domain onto the current version's name, then picks the
 * user's locale or the domain default and prefers the saved file over the table. updateTranslation
 * writes an edit into the saved file and may patch the in-memory table; resetLocale reloads the
 * table and deletes the file, so the next load falls back to the locale itself.
 */
package com.quarevan.webapp.thin.handlers;

import com.quarevan.connectionserver.server.ConnectionFactory;
import com.quarevan.connectionserver.server.IInteractionSession;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BASLocale.LocaleString;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.xml.ILocaleProvider;
import com.quarevan.webapp.common.ApplicationResourceProvider;
import com.quarevan.webapp.common.WebAppUtils;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

public class WebLocaleProvider implements ILocaleProvider {

    /**
     * Stays null when no server session or domain version could be found, when the domain has no
     * default locale, or after setLocale(null).
     */
    private BASLocale locale;
    /**
     * Maps keys to LocaleString entries; null means no translations are loaded, so getString
     * returns the default and lookupTranslation returns null.
     */
    private Hashtable stringTable;
    /**
     * True only when initLocale filled the table from a saved file; resetLocale clears it and
     * setLocale leaves it unchanged.
     */
    private boolean dynamicLocale;

	public WebLocaleProvider(HttpSession session, ServletContext servletContext) {
		initLocale(session, servletContext);
	}

    public boolean isStringTableMissing() {
        return stringTable == null;
    }

	public BASLocale getLocale() {
		return locale;
	}

	/**
	 * A null key makes the default text itself the lookup key, unless it is blank. For example,
	 * getString(null, "Save") looks up "Save" and returns "Save" when there is no entry or its
	 * translation is null, while getString(null, "  ") skips the lookup and returns "  ".
	 */
	public String getString(String key, String defaultString) {
		String returnString = null; 
		if (stringTable != null) {
            LocaleString localeString = null;
    		if (key == null) {
				//
				// If LOCALE is not translated, we will either deal with
				// key that has no LOCALE equivalent or with auto-generated
				// key specific to client application
				//
				if (defaultString != null && defaultString.trim().length() > 0)
					localeString = (LocaleString)stringTable.get(defaultString);
			}
			else
				localeString = (LocaleString)stringTable.get(key);
			if (localeString != null)
				returnString = localeString.getTranslation();
		}
		// Fall back to the default string when no translation was found
		if (returnString == null)
			returnString = defaultString;
		return returnString;
	}

    /**
     * Unlike getString, there is no fallback: a missing table, a missing entry or a null
     * translation all give null.
     */
    public String lookupTranslation(String untranslatedString) {
        if (stringTable != null) {
            LocaleString localeString = (LocaleString)stringTable.get(untranslatedString);
            if (localeString != null)
                return localeString.getTranslation();
        }
        return null;
    }

    /**
     * The attribute's own format wins. Otherwise Date and Timestamp base types get the locale's
     * date or time format, or the TypeUtils defaults when no locale is set, and every other type
     * gets null.
     */
    public String getAttributeFormat(EntityAttribute attribute) {
        String format = attribute.getFormat();
        if (format == null) {
            String baseTypeName = BaseTypeConverter.getName(attribute);
            if (baseTypeName.equals("Date"))
                format = locale == null ? TypeUtils.getDefaultDateFormatString(null) :  locale.getDateFormat();
            else if (baseTypeName.equals("Timestamp"))
                 format = locale == null ? TypeUtils.getDefaultDateTimeFormatString() : locale.getTimeFormat();
        }
        return format;
    }

	/**
	 * Without a BAS locale this falls back to the JVM default locale. A default of de_DE gives
	 * "de-DE", and any English default gives null.
	 */
	public String getCultureForUser() {
        if (locale != null)
            return locale.getCulture();

        Locale current = Locale.getDefault();
        if (current == null)
            return null;
        String language = current.getLanguage();
        if (language.equalsIgnoreCase("en"))
            return null;
        return language + "-" + current.getCountry();
    }

    /**
     * Copies only the entries flagged as client strings into a new table, mapping each key to its
     * translation text rather than to the LocaleString.
     */
    public Hashtable getClientStrings() {
        if (stringTable == null)
            return null;
        Hashtable clientStrings = new Hashtable();
        Set entries = stringTable.entrySet();

        for (Iterator it = entries.iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry)it.next();
            LocaleString localeString = (LocaleString)entry.getValue();
            if (localeString.isClient())
                clientStrings.put(entry.getKey(), localeString.getTranslation());
        }
        return clientStrings;
    }

    /**
     * A null name clears both the locale and the table. Otherwise the name must exist in the
     * session's domain version or an exception is thrown before anything changes. The table is
     * then always loaded from the locale itself, never from a saved file.
     */
    public void setLocale(String localeName, HttpSession session, ServletContext context) throws Exception {
        if (localeName == null) {
            locale = null;
            stringTable = null;
        } else {
            IDomainVersion version = WebAppUtils.getDomainVersion(session, context);
            BASLocale foundLocale = version.getLocale(localeName);
            if (foundLocale == null)
                throw new Exception("Locale with the name " + localeName + " was not found.");
            locale = foundLocale;
            IInteractionSession serverSession = WebAppUtils.getServerSession(session, context);
            stringTable = loadStringTable(locale, serverSession, version, context);
        }
    }

    /**
     * Sources are tried in this order: the saved file for the locale (English when the name is
     * null), then the named locale's string table, then the domain's strings combined with
     * English.lcl from the web application directory. The server session and connection factory
     * are read straight from the session and context attributes.
     */
    public static Collection loadLocaleStrings(String localeName, IDomainVersion version, HttpSession session, ServletContext context) throws Exception {
        String fileName = getLocaleFilePath(localeName == null ? "English" : localeName, version, session, context);
        File file = new File(fileName);
        if (file.exists())
            return BASLocale.importFromFile(fileName);
        else {
            if (localeName != null) {
                BASLocale baseLocale = version.getLocale(localeName);
                if (baseLocale != null) {
                    IInteractionSession serverSession = (IInteractionSession)session.getAttribute("ServerSession");
                    ConnectionFactory conFactory = (ConnectionFactory)context.getAttribute("ConnectionFactory");
                     baseLocale.setResourceProvider(new ApplicationResourceProvider(serverSession, conFactory, version), true);
                     Hashtable localeStrings = baseLocale.getStringTable();
                     if (localeStrings != null)
                        return localeStrings.values();
                }
            }
            DomainVersionHelper versionHelper = new DomainVersionHelper(version);
            return versionHelper.getCombinedLocaleStrings(WebAppUtils.getWebApplicationDirectory(context) + "English.lcl");
        }
    }

    /**
     * Because && binds tighter than ||, the dynamicLocale flag is checked only when a name is
     * given. With a null name and no current locale, the in-memory table is patched regardless.
     */
    public void updateTranslation(String untranslatedString, String translation, String localeName, IDomainVersion version, HttpSession session, ServletContext context) throws Exception {
        if (localeName == null && locale == null || localeName != null && locale != null && locale.getName().equals(localeName) &&
            dynamicLocale) {
                if (stringTable != null) {
                    for (Iterator keys = stringTable.keySet().iterator(); keys.hasNext();) {
                        String key = (String)keys.next();
                        LocaleString localeString = (LocaleString)stringTable.get(key);
                        // Every entry whose untranslated text matches is updated, so a text that
                        // appears under several keys changes everywhere.
                        if (localeString.getString().equals(untranslatedString))
                            localeString.setDisplayTranslation(translation);
                    }
                }
        }

        File localeDirectory = new File(getDynamicLocaleDirectory(context));
        // mkdir creates only the last directory level, so this fails if the web application
        // directory itself is absent.
        if (!localeDirectory.exists()) {
            if (!localeDirectory.mkdir())
                throw new Exception("Unable to create directory " + getDynamicLocaleDirectory(context));
        }
        // The whole string set is reloaded, from the saved file when one exists, so earlier edits
        // are kept and the export rewrites a complete file.
        Collection localeStrings = loadLocaleStrings(localeName, version, session, context);
        Vector stringsToSave = new Vector(localeStrings);

        for (Iterator it = stringsToSave.iterator(); it.hasNext();) {
            LocaleString localeString = (LocaleString)it.next();
            if (localeString.getString().equals(untranslatedString))
                localeString.setDisplayTranslation(translation);
        }

        // The file is always written under the current domain version's name, which is the name
        // loadStringTableFromFile and combineDynamicLocaleFile look for.
        BASLocale.export(getLocaleFilePath(localeName == null ? "English" : localeName, version, session, context), stringsToSave);

    }

    public void resetLocale(String localeName, IDomainVersion version, HttpSession session, ServletContext context) throws Exception {
        // The same condition as in updateTranslation. With no current locale, loadStringTable
        // returns null, so the table is cleared.
        if (localeName == null && locale == null || localeName != null && locale != null && locale.getName().equals(localeName) &&
            dynamicLocale) {
            IInteractionSession serverSession = WebAppUtils.getServerSession(session, context);
            stringTable = loadStringTable(locale, serverSession, version, context);
            dynamicLocale = false;
        }
        // Deleting the saved file makes later loads use the locale's own strings again.
        File localeFile = new File(getLocaleFilePath(localeName == null ? "English" : localeName, version, session, context));
        if (localeFile.exists())
            localeFile.delete();
    }

	/**
	 * Failing to get the server session is printed, while failing to get the domain version is
	 * ignored. In either case locale and table stay null.
	 */
	private void initLocale(HttpSession session, ServletContext servletContext) {
		IInteractionSession serverSession = null;
		//
		// Determine the current BAS Locale. First, determine if this user is logged in
		//
        try {
        	serverSession = WebAppUtils.getServerSession(session, servletContext);
        } catch (Exception ex) {
        	ex.printStackTrace();
		}
		if (serverSession != null) {
	        //
	        // User is logged in. Now, check if user has the Locale assigned and if yes get the
	        // Domain version to which Locale belongs.
	    	//
	    	IDomainVersion version = null;
	    	try {
	    		version = WebAppUtils.getDomainVersion(session, servletContext);
	    	} catch (Exception ex) {
	    	}
	    	if (version != null) {
                // This must run before loadStringTableFromFile, so that a file saved under an
                // older version has already been merged and renamed to the current version and can
                // be picked up below.
                refreshDynamicLocales(version, session, servletContext);
		    	String localeName = serverSession.getLocale();
                if (localeName != null)
            	    // Now get the BASLocale instance to use
		    	    locale = version.getLocale(localeName);
                else {
                    // Get the default locale for this domain
                    DomainVersionHelper versionHelper = new DomainVersionHelper(version);
                    locale = versionHelper.getDefaultLocale();
                }
                // Without a locale the saved file is looked up under the name English. If that
                // file is absent, loadStringTable gets a null locale and the table stays null.
                if (!loadStringTableFromFile(locale == null ? "English" : locale.getName(), version, session, servletContext))
    		        stringTable = loadStringTable(locale, serverSession, version, servletContext);
                else
                    dynamicLocale = true;
            }
		}
	}

    /**
     * The resource provider has to be attached before getStringTable is called. A null locale or a
     * failed load is reported to stderr and gives null, not an exception.
     */
    private Hashtable loadStringTable(BASLocale translationLocale, IInteractionSession serverSession, IDomainVersion version, ServletContext servletContext) {
		Hashtable connectionStrings = null;
		if (translationLocale != null) {
            ConnectionFactory conFactory = (ConnectionFactory)servletContext.getAttribute("ConnectionFactory");
            translationLocale.setResourceProvider(new ApplicationResourceProvider(serverSession, conFactory, version), true);
    		try {
    			connectionStrings = translationLocale.getStringTable();
    		} catch (Exception ex) {
    			System.err.println("Unable to load translation table for locale " + translationLocale.getName() +
                    " " + ex.getClass().getName() + " "  + ex.getMessage());
    		}
		}
		return connectionStrings;
    }

    /**
     * Each file of this domain saved under another version is merged with the current system
     * strings and rewritten under the current version's name, unless that version has a saved file
     * of its own. Files already at the current version are left as they are.
     */
    private void refreshDynamicLocales(IDomainVersion version, HttpSession session, ServletContext servletContext) {
        System.out.println("Preparing dynamic locale...");
        File localeFilesDirectory = new File(getDynamicLocaleDirectory(servletContext));
        if (!localeFilesDirectory.exists())
            return;
        File[] localeFiles = localeFilesDirectory.listFiles();
        if (localeFiles == null || localeFiles.length == 0)
            return;
        // Without a server session in the HTTP session no file is touched, because building system
        // strings for a locale needs it.
        IInteractionSession serverSession = (IInteractionSession)session.getAttribute("ServerSession");
        if (serverSession == null)
            return;
        String versionStr = version.getVersionInfo().toString();
        String domainName = version.getDomainName();
        System.out.println("Version str is " + versionStr + " domain is " + domainName);
        for (int i = 0; i < localeFiles.length; i++) {
            if (!localeFiles[i].isDirectory()) {
                String filepartVersion = extractLocaleVersion(localeFiles[i].getName(), domainName);
                System.out.println("Checking locale file for version " + filepartVersion);
                // Names with fewer than three parts, or for another domain, give null and are
                // skipped, as are files already at the current version.
                if (filepartVersion != null && !filepartVersion.equals(versionStr)) {
                    System.out.println("Updating locale file");
                    combineDynamicLocaleFile(localeFiles[i], version, serverSession, session, servletContext);
                }
            }
        }
    }

    /**
     * Returns false and keeps the previous table when the file is missing, empty or fails to
     * import. On success the table is replaced and keyed by each entry's key, and a later
     * duplicate key overwrites an earlier one.
     */
    private boolean loadStringTableFromFile(String localeName, IDomainVersion version, HttpSession session, ServletContext servletContext) {
        if (!new File(getLocaleFilePath(localeName, version, session, servletContext)).exists())
            return false;
        Vector localeStrings = null;
        try {
            localeStrings = BASLocale.importFromFile(getLocaleFilePath(localeName, version, session, servletContext));
            if (localeStrings == null || localeStrings.size() == 0)
                return false;
            stringTable = new Hashtable();
            for (Iterator it = localeStrings.iterator(); it.hasNext();) {
                LocaleString localeString = (LocaleString)it.next();
                stringTable.put(localeString.getKey(), localeString);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * The locale name is the text before the first underscore, so "French_Sales_2.1.lcl" gives
     * "French". A name with no underscore, or one starting with one, is skipped. Past that check,
     * the old file is deleted in every outcome: import failure, an existing current-version file,
     * an unknown locale, no system strings, or after the export.
     */
    private void combineDynamicLocaleFile(File localeFile, IDomainVersion version, IInteractionSession serverSession, HttpSession session, ServletContext servletContext) {
        String filename = localeFile.getName();
        int index = filename.indexOf("_");
        if (index <= 0)
            return;
        Collection systemStrings = null;
        Vector dynamicStrings = null;
        try {
            dynamicStrings = BASLocale.importFromFile(localeFile.getPath());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (dynamicStrings == null || dynamicStrings.size() == 0) {
            System.err.println("Unable to import locale strings from file " + localeFile.getPath());
            localeFile.delete();
            return;
        }

        String localeName = filename.substring(0, index);
        // The current version's saved file holds the newer translations and is kept as it is.
        if (new File(getLocaleFilePath(localeName, version, session, servletContext)).exists()) {
            localeFile.delete();
            return;
        }
        BASLocale baslocale = version.getLocale(localeName);
        if (baslocale == null) {
            // English with no locale definition in the domain falls back to the helper's locale
            // strings, which mergeLocaleStrings accepts as plain Strings or LocaleStrings.
            if (!localeName.equalsIgnoreCase("English")) {
               // The system cannot find the locale strings, delete the file with dynamic strings
               System.out.println("Unknown locale " + localeName + " Deleting the locale file");
               localeFile.delete();
               return;
            }
            DomainVersionHelper versionHelper = new DomainVersionHelper(version);
            systemStrings = versionHelper.getLocaleStrings();
        } else {
            Hashtable locStringTable = loadStringTable(baslocale, serverSession, version, servletContext);
            if (locStringTable != null)
                systemStrings = locStringTable.values();
        }
        if (systemStrings == null) {
            System.err.println("Unable to deteremine system strings for dynamic locale file " + localeFile.getPath());
            localeFile.delete();
            return;
        }
        System.out.println("Combining locale strings");
        Vector combinedStrings = mergeLocaleStrings(systemStrings, dynamicStrings);
        try {
            System.out.println("Exporting combined locale file...");
            BASLocale.export(getLocaleFilePath(localeName, version, session, servletContext), combinedStrings);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        localeFile.delete();
    }

    /**
     * Produces one entry per system string, in system order, so user strings with no system
     * counterpart are dropped. A user entry replaces a system one when both raw keys are equal and
     * non-null, or when both raw keys are null and the texts match. The first matching user entry
     * wins.
     */
    private static Vector mergeLocaleStrings(Collection sysStrings, Vector userStrings) {
        Vector resultStrings = new Vector();
        for (Iterator it = sysStrings.iterator(); it.hasNext();) {
            String sysString = null;
            Object rawSysString = it.next();
            String rawKey = null;
            LocaleString sysLocaleString = null;
            // Plain String entries have no raw key, so they can match only user entries whose raw
            // key is also null.
            if (rawSysString instanceof String)
                sysString = (String)rawSysString;
            else {
                sysLocaleString = (LocaleString)rawSysString;
                sysString = sysLocaleString.getString();
                rawKey = sysLocaleString.getRawKey();
            }
            String currentUserString = null;
            LocaleString userOverride = null;
            for (Iterator it1 = userStrings.iterator(); it1.hasNext();) {
                LocaleString userLocaleString = (LocaleString)it1.next();
                currentUserString = userLocaleString.getString();
                String userRawKey = userLocaleString.getRawKey();
                if (userRawKey != null && rawKey != null && userRawKey.equals(rawKey)) {
                    userOverride = userLocaleString;
                    break;
                }
                else if (userRawKey == null && rawKey == null && String.valueOf(currentUserString).equals(String.valueOf(sysString))) {
                    userOverride = userLocaleString;
                    break;
                }
            }
            if (userOverride != null)
                resultStrings.add(userOverride);
            else if (sysLocaleString != null)
                resultStrings.add(sysLocaleString);
            else
                resultStrings.add(new LocaleString(null, sysString, "@", "Configuration")); // Default configuration context
        }
        return resultStrings;
    }

    /**
     * Builds the path from the directory, locale name, domain name and version text. For example,
     * "French", domain "Sales" and version "2.1" give DLOCALE/French_Sales_2.1.lcl under the web
     * application directory.
     */
    public static String getLocaleFilePath(String localeName, IDomainVersion version, HttpSession session, ServletContext servletContext) {
        StringBuffer localeFileBuffer = new StringBuffer(getDynamicLocaleDirectory(servletContext));
        localeFileBuffer.append("/");
        localeFileBuffer.append(localeName);
        localeFileBuffer.append("_");
        localeFileBuffer.append(version.getDomainName());
        localeFileBuffer.append("_");
        localeFileBuffer.append(version.getVersionInfo().toString());
        localeFileBuffer.append(".lcl");
        return localeFileBuffer.toString();
    }

    /**
     * Only the last dot is stripped, so dots inside the version survive. For example,
     * "French_Sales_2.1.lcl" becomes "French_Sales_2.1", splits into French, Sales and 2.1, and
     * returns "2.1" when the domain is Sales.
     */
    private static String extractLocaleVersion(String filename, String expectedDomainName) {
        int index = filename.lastIndexOf(".");
        String filePart = index < 0 ? filename : filename.substring(0, index);
        String[] parts = filePart.split("_");
        if (parts == null || parts.length < 3)
            return null;
        if (!parts[1].equals(expectedDomainName))
            return null;
        return parts[2];
    }

    /**
     * "DLOCALE" is appended to the web application directory string with no separator added, the
     * same way English.lcl is appended in loadLocaleStrings.
     */
    private static String getDynamicLocaleDirectory(ServletContext servletContext) {
        return WebAppUtils.getWebApplicationDirectory(servletContext) + "DLOCALE";
    }

}
