/*
 * User profile attribute keys as string constants, mostly camelCase, grouped into personal,
 * company, contact and cookie entries, plus the name of the profile preference file. They are
 * top-level in a package shared with the SE profile keys, so each name must be unique across both
 * files.
 */
package com.se.module.seconstants.userprofile

//User profile Data Attributes
const val ACCESS_TOKEN = "accessToken"
const val ACCOUNT_ID = "accountId"
const val ADDITIONAL_ADDRESS = "additionalAddress"
const val AIL = "ail"
const val AIL_APPLICATIONS = "ailApplications"
/**
 * Snake_case, unlike the camelCase attribute keys around it.
 */
const val AT_HASH = "at_hash"
const val CITY = "city"
const val CONTACT_ID = "contactId"
/**
 * Same value as SETERMSOFUSE_COUNTRYCODE_PARAM and IDMS_PARAM_COUNTRY_CODE, so maps keyed by any
 * of them share this entry.
 */
const val COUNTRY_CODE = "countryCode"
const val COUNTY = "county"
const val EMAIL = "email"
const val EMAIL_OPT_IN = "emailOptIn"
/**
 * Its value differs from the values of IDMS_FEDERATED_ID and COMPANY_FEDERATION_ID, so the three
 * keys never collide.
 */
const val FEDERATED_ID = "federatedId"
const val FIRST_NAME = "firstName"
const val ID_TOKEN = "idToken"
const val INVITATION_CODE = "invitationCode"
const val IS_INTERNAL = "isInternal"
const val ATTRIBUTE = "attribute"
const val JOB_TITLE = "jobTitle"
const val LANGUAGE_CODE = "languageCode"
const val LAST_NAME = "lastName"
const val MIDDLE_NAME = "middleName"
/**
 * Spelled "pOBox"; the company counterpart is "companyPOBox".
 */
const val P_OBOX = "pOBox"
const val REFRESH_TOKEN = "refreshToken"
const val REJECTION_COMMENT = "rejectionComment"
const val REJECTION_REASON = "rejectionReason"
const val STATE_OR_PROVINCE_CODE = "stateOrProvinceCode"
const val STREET = "street"
const val SUFFIX = "suffix"
const val TRUST_LEVEL = "trustLevel"
const val TRUST_STATUS = "trustStatus"
const val USER_ID = "userId"
const val ZIP_CODE = "zipCode"
/**
 * A file name rather than an attribute key, and distinct from the settings preference file name.
 */
const val CIAM_USERPROFILE_PREF_FILE_NAME = "ciam_userprofile_preferences"
const val USER_CONTEXT = "userContext"


const val ABOUT_ME = "aboutMe"
const val BUSINESS_UNIT = "businessUnit"
const val CLASS_LEVEL1 = "classLevel1"
const val CLASS_LEVEL2 = "classLevel2"
/**
 * Company address keys mirror the personal ones above with a company prefix, so city becomes
 * companyCity.
 */
const val COMPANY_ADDITIONAL_ADDRESS = "companyAdditionalAddress"
const val COMPANY_CITY = "companyCity"
const val COMPANY_COUNTRY_CODE = "companyCountryCode"
const val COMPANY_COUNTY = "companyCounty"
const val COMPANY_NAME = "companyName"
const val COMPANY_PO_BOX = "companyPOBox"
const val COMPANY_STATE_OR_PROVINCE_CODE = "companyStateOrProvinceCode"
const val COMPANY_STREET = "companyStreet"
const val COMPANY_ZIP_CODE = "companyZipCode"
const val CURRENCY = "currency"
const val EMPLOYEE_SIZE = "employeeSize"
const val HEADQUARTER = "headquarter"
const val IDENTITY_TYPE = "identityType"
const val JOB_DESCRIPTION = "jobDescription"
const val JOB_FUNCTION = "jobFunction"
const val MARKET_SEGMENT = "marketSegment"
const val MARKET_SUB_SEGMENT = "marketSubSegment"
const val SALUTATION = "salutation"
const val ANNUAL_REVENUE = "annualRevenue"

const val TAX_IDENTIFICATION_NUMBER = "taxIdentificationNumber"

const val COMPANY_FEDERATION_ID = "companyFederationId"
const val HASHED_PIN = "hashedPin"
const val DIVISION = "division"
const val DEPARTMENT = "department"
const val FAX = "fax"
const val COMPANY_PHONE = "companyPhone"
const val MOBILE_PHONE = "mobilePhone"
const val HOME_PHONE = "homePhone"
const val AIL_PROGRAMS = "ailPrograms"
const val AIL_FEATURES = "ailFeatures"
const val COMPANY_WEBSITE = "companyWebsite"
const val IDMS_FEDERATED_ID = "idmsFederatedId"

/**
 * Five keys for cookie properties, distinct from the literal cookie names declared in the seidms
 * package.
 */
const val CIAM_COOKIE_DOMAIN = "ciamCookieDomain"
const val CIAM_COOKIE_NAME = "ciamCookieName"
const val CIAM_COOKIE_PATH = "ciamCookiePath"
const val CIAM_COOKIE_SECURE = "ciamCookieSecure"
const val CIAM_COOKIE_VERSION = "ciamCookieVersion"
