package com.pridebex.phoneandroid;

/**
 * One queued contact search (resultEvent 13) or number lookup (resultEvent 15), worked off by
 * PhoneAndroidService.forms_contacts_search_more.
 */
class ContactsSearchData {
    int resultEvent;
    int state;
    String ref;
    String pattern;
    String number;
    String prefixIntl;
    String prefixNtl;
    String prefixSubs;
    String areaCode;
    String countryCode;
}
