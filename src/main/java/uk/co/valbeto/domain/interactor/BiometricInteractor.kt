/*
 * Declares an empty interactor class that has no members or behaviour.
 */
package uk.co.valbeto.domain.interactor

class BiometricInteractor
