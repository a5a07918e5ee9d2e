/*
 * Enumerates two site types, Net2 and Valbeto10, with no further data.
 */
package uk.co.valbeto.domain.enumeration

enum class SiteType {

    Net2,
    Valbeto10

}
