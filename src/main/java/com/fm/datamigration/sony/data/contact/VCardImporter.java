package com.fm.datamigration.sony.data.contact;

import vcard.ContactImporter;

/**
 * Reads vCard 3.0 files.
 */
public class VCardImporter extends ContactImporter {
    public VCardImporter(String path) {
        super(path, "3.0");
    }
}
