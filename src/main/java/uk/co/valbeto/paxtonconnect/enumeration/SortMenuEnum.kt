/*
 * Lists the sort menu options: recently added, Valbeto10, Net2 and date.
 */
package uk.co.valbeto.paxtonconnect.enumeration

enum class SortMenuEnum{
    RecentlyAdded,
    Valbeto10,
    Net2,
    Date
}
