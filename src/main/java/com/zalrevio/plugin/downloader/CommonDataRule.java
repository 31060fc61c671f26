package com.zalrevio.plugin.downloader;

import java.util.ArrayList;
import java.util.List;

/**
 * The rule of a data document: the tables whose rows the document replaces.
 */
public class CommonDataRule {
    public List<String> tables = new ArrayList<>();

    @Override
    public String toString() {
        return "CommonDataRule{tables=" + tables + "}";
    }
}
