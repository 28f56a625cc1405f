package ru.alvonex.launcher.model

/**
 * Holds the launcher's user-facing status texts in Russian. Every property has a default, so
 * SystemMessages() gives the full set, and a named argument or copy() can replace one text while
 * keeping the rest.
 */
data class SystemMessages(
    val maintenance: String = "На сервере проводятся плановые технические работы. Пожалуйста, подождите.",
    val noInternet: String = "Отсутствует подключение к интернету. Проверьте сеть и нажмите «Повторить».",
    val serverUnavailable: String = "Сервер временно недоступен. Попробуйте подключиться немного позже.",
    val downloadError: String = "Ошибка при загрузке игровых файлов. Проверьте соединение и повторите попытку.",
    val updateError: String = "Не удалось установить обновление. Попробуйте ещё раз.",
    val corruptedFiles: String = "Обнаружены повреждённые файлы игры. Запущена автоматическая докачка и восстановление.",
    val notEnoughSpace: String = "Недостаточно свободного места на устройстве. Для установки требуется минимум 3 ГБ.",
    val apiError: String = "Не удалось связаться с сервером управления EXAMPLE PROJECT. Проверьте подключение."
)
