/*
 * Carries the result of a file check: the OK and threat codes kept by ThreatReport plus the name
 * of the file that the result refers to.
 */
package com.jalvetro.dexguard.runtime.report;

/**
 * Contains information on the checked file.
 */
public class FileCheckerReport extends ThreatReport
{

    private final String fileName;


    public FileCheckerReport(int okCode,
                             int threatInfo,
                             String fileName)
    {
        super(okCode, threatInfo);
        this.fileName = fileName;
    }


    public String getFileName()
    {
        return fileName;
    }
}
