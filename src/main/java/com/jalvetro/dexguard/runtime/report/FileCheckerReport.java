package com.jalvetro.dexguard.runtime.report;

/**
 * Contains information on the checked file.
 */
public class FileCheckerReport extends ThreatReport
{

    // Counters driving the flow obfuscation of the getter.
    private static int step = 1;
    private static int state;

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
        int current = step;
        // ((c | 0x3d) << 1) - (c ^ 0x3d) is c + 61. For example, with step 1 this gives 62, which
        // is even.
        int next = ((current | 0x3d) << 1) - (current ^ 0x3d);
        state = next % 128;
        String fileName;
        if ((next % 2 != 0 ? 1 : 0) != 0) {
            fileName = this.fileName;
            int length = ((Object[]) null).length;
        } else {
            fileName = this.fileName;
        }
        int latestStep = step;
        // This is c + 19, computed from step, which this getter never changes. For example, with
        // step 1 this gives 20, so state becomes 20.
        int following = (latestStep ^ 0x13) + ((latestStep & 0x13) << 1);
        state = following % 128;
        if ((following % 2 != 0 ? 97 : 13) != 97) {
            return fileName;
        }
        int length = ((Object[]) null).length;
        return fileName;
    }
}
