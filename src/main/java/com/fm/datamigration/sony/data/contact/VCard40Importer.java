package com.fm.datamigration.sony.data.contact;

import vcard.ContactImporter;

/**
 * Reads vCard 4.0 files.
 */
public class VCard40Importer extends ContactImporter {
    public VCard40Importer(String path) {
        super(path, "4.0");
    }
}
