package com.pelmenix.dba;

/**
 * This class is a Report domain class in the sense that it is used for delivering a part of the
 * database tabular data to the upper tiers.
 */

abstract public class DbReportObject
{
}
