// Stand-in for Brigadier's CommandSyntaxException: a command that can't run, with the reason.
package com.mojang.brigadier.exceptions

class CommandSyntaxException(message: String) : Exception(message)
