/*
 * Declares an empty class with no members or behaviour.
 */
package com.evrafen.data.scraper

class ScraperSessionBackport
