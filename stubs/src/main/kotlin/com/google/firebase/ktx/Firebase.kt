// Stand-in for the Firebase client, which no registry here serves: the entry point that the
// database extension hangs on.
package com.google.firebase.ktx

object Firebase
