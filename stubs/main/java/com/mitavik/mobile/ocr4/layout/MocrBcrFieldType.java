/*
 * Stand-in for the Mitavik OCR engine SDK (com.mitavik.mobile.ocr4, a licensed native library, not
 * served here), written from its callers in the camera app.
 */
package com.mitavik.mobile.ocr4.layout;

/**
 * The kinds of business card field.
 */
public enum MocrBcrFieldType {
    Name,
    Company,
    Job,
    Phone,
    Mobile,
    Fax,
    Email,
    Web,
    Address,
    Text
}
