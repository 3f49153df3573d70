/*
 * Declares a class with no fields or methods.
 */
package jp.co.calnera.discpluslib.entity;

public class DownloadListEntity {
}
