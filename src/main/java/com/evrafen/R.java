package com.evrafen;

/**
 * Resource IDs for the generated R class.
 */
public final class R {
  private R() {
  }

  /** Generated string file. */
  public static final class string {
    /** string app_name */
    public static int app_name = 0x7f0d0001;

    private string() {
    }
  }

  /** Generated color file. */
  public static final class color {
    /** color purple_200 */
    public static int purple_200 = 0x7f03001c;

    /** color purple_500 */
    public static int purple_500 = 0x7f03001d;

    /** color purple_700 */
    public static int purple_700 = 0x7f03001e;

    /** color teal_200 */
    public static int teal_200 = 0x7f030020;

    /** color teal_700 */
    public static int teal_700 = 0x7f030021;

    /** color black */
    public static int black = 0x7f030002;

    /** color white */
    public static int white = 0x7f030024;

    /** color ic_launcher_background */
    public static int ic_launcher_background = 0x7f030017;

    private color() {
    }
  }

  /** Generated style file. */
  public static final class style {
    /** style Theme_MyApplication */
    public static int Theme_MyApplication = 0x7f0e002f;

    private style() {
    }
  }

  /** Generated mipmap file. */
  public static final class mipmap {
    /** mipmap ic_launcher */
    public static int ic_launcher = 0x7f0a0000;

    /** mipmap ic_launcher_foreground */
    public static int ic_launcher_foreground = 0x7f0a0001;

    /** mipmap ic_launcher_round */
    public static int ic_launcher_round = 0x7f0a0002;

    private mipmap() {
    }
  }

  /** Generated drawable file. */
  public static final class drawable {
    /** drawable ic_launcher_background */
    public static int ic_launcher_background = 0x7f05006e;

    /** drawable ic_launcher_foreground */
    public static int ic_launcher_foreground = 0x7f05006f;

    /** drawable ic_launcher_monochrome */
    public static int ic_launcher_monochrome = 0x7f050070;

    /** drawable ic_nottiv_logo */
    public static int ic_nottiv_logo = 0x7f050071;

    /** drawable nottiv_logo */
    public static int nottiv_logo = 0x7f05007f;

    private drawable() {
    }
  }

  /** Generated xml file. */
  public static final class xml {
    /** xml backup_rules */
    public static int backup_rules = 0x7f100000;

    /** xml data_extraction_rules */
    public static int data_extraction_rules = 0x7f100001;

    /** xml file_paths */
    public static int file_paths = 0x7f100002;

    private xml() {
    }
  }
}
