/*
 * Project link strings, each with a default; support defaults to the same value as telegram.
 */
package ru.alvonex.launcher.model

data class ProjectLinks(
    val vk: String = "https://vk.ru/example_project",
    val telegram: String = "https://t.me/example_dev",
    val website: String = "https://project.example",
    val forum: String = "https://forum.project.example",
    val support: String = "https://t.me/example_dev"
)
