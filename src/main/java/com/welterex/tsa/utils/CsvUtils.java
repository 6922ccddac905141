/*
 * Turns one interaction report row into a single comma-separated line for CSV export, with
 * fourteen columns in a fixed order. Each value passes through a private sanitizer so it cannot
 * break the column or row layout.
 */
package com.welterex.tsa.utils;

import com.welterex.tsa.entity.views.ViewInteractionsReport;

public class CsvUtils {



    /**
     * Null dates, times and text become empty columns; no quoting is done and no header is
     * written, so any header must follow this column order.
     */
    public static String convertToCSV(ViewInteractionsReport report) {

        return String.join(",",
                sanitizeField(String.valueOf(report.getIdSistema())),
                sanitizeField(report.getIdentification()),
                sanitizeField(report.getConversationId()),
                sanitizeField(report.getCreationDate() == null ? "" : report.getCreationDate().toString()),
                sanitizeField(report.getCreationTime() == null ? "" : report.getCreationTime().toString()),
                sanitizeField(report.getPhone()),
                sanitizeField(report.getFirstAssignmentDate() == null ? "" : report.getFirstAssignmentDate().toString()),
                sanitizeField(report.getFirstAssignmentTime() == null ? "" : report.getFirstAssignmentTime().toString()),
                sanitizeField(report.getLastAssignmentDate() == null ? "" : report.getLastAssignmentDate().toString()),
                sanitizeField(report.getLastAssignmentTime() == null ? "" : report.getLastAssignmentTime().toString()),
                sanitizeField(report.getCanal()),
                sanitizeField(report.getSubCanal()),
                sanitizeField(report.getSubCanalType() == null ? "" : report.getSubCanalType()),
                sanitizeField(report.getDerivadoAsesor())

        );
    }

    private static String sanitizeField(String field) {
        if (field == null) return "";
        // Commas and line breaks become spaces, so "a,b\nc" is written as "a b c" and the row
        // keeps exactly fourteen fields.
        return field.replace(",", " ").replace("\n", " ").replace("\r", " ");
    }
}
