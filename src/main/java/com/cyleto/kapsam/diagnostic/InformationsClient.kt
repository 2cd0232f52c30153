package com.cyleto.kapsam.diagnostic

/**
 * Client details; nom and prenom are required by the workflow, the rest is optional.
 */
class InformationsClient {
    var nom: String? = null
    var prenom: String? = null
    var telephone: String? = null
    var email: String? = null
    var adresse1: String? = null
    var adresse2: String? = null
    var codePostal: String? = null
    var ville: String? = null
    var pays: String? = null
}
