// Backend stand-in for the app server's web side: the legal pages (plain HTML) and generated images
// (placeholder avatars for brands and drivers, the static map with a marker).
package com.elravik.backend

import java.awt.BasicStroke
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object Images {
    private val colours = listOf(0x1F3A5F, 0x2E86DE, 0x27AE60, 0xE67E22, 0x8E44AD, 0xC0392B, 0x16A085)

    /** A plain coloured disc, the colour picked by n. */
    fun avatar(n: Int): ByteArray = png(96, 96) { g ->
        g.color = Color(colours[Math.floorMod(n, colours.size)])
        g.fillOval(4, 4, 88, 88)
    }

    /** A plain map tile: background, a few streets shifted by the coordinates, a marker dot in the middle. */
    fun staticMap(lat: Double, lng: Double, width: Int = 400, height: Int = 200): ByteArray = png(width, height) { g ->
        g.color = Color(0xEEEEEE)
        g.fillRect(0, 0, width, height)
        g.color = Color.WHITE
        g.stroke = BasicStroke(6f)
        val dx = Math.floorMod((lng * 10000).toLong(), 80L).toInt()
        val dy = Math.floorMod((lat * 10000).toLong(), 80L).toInt()
        for (x in -dx until width step 80) g.drawLine(x, 0, x, height)
        for (y in -dy until height step 80) g.drawLine(0, y, width, y)
        g.color = Color(0xC0392B)
        g.fillOval(width / 2 - 10, height / 2 - 10, 20, 20)
        g.color = Color.WHITE
        g.fillOval(width / 2 - 4, height / 2 - 4, 8, 8)
    }

    private fun png(width: Int, height: Int, draw: (java.awt.Graphics2D) -> Unit): ByteArray {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        draw(g)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

object Pages {
    private val languages = mapOf("1" to "en", "2" to "ar", "3" to "fr")

    /** Title and body of the terms and about pages in each language id's language; an unknown id gets English. */
    private val terms = mapOf(
        "en" to ("Terms and conditions" to
            "By using the app you agree to book services only for lawful purposes, to pay the shown price " +
            "and to treat drivers with respect. Orders may be cancelled before the service starts."),
        "ar" to ("الشروط والأحكام" to
            "باستخدامك التطبيق فإنك توافق على حجز الخدمات لأغراض مشروعة فقط، وعلى دفع السعر المعروض، " +
            "وعلى معاملة السائقين باحترام. يمكن إلغاء الطلبات قبل بدء الخدمة."),
        "fr" to ("Conditions générales" to
            "En utilisant l'application, vous acceptez de ne réserver des services qu'à des fins légales, de payer " +
            "le prix affiché et de traiter les chauffeurs avec respect. Les commandes peuvent être annulées avant " +
            "le début du service."))

    private val about = mapOf(
        "en" to ("About us" to
            "We connect customers with drivers for transport, freight, towing, gas and water delivery."),
        "ar" to ("من نحن" to
            "نربط العملاء بالسائقين لخدمات النقل والشحن والقطر وتوصيل الغاز والمياه."),
        "fr" to ("À propos de nous" to
            "Nous mettons en relation les clients et les chauffeurs pour le transport, le fret, le remorquage " +
            "et la livraison de gaz et d'eau."))

    /** The HTML of /pages/Customer/<lang>, /PPolicy and /AboutUs/<lang>, or null for other paths. */
    fun html(path: String): String? {
        val parts = path.trim('/').split('/')
        val lang = languages[parts.getOrNull(2) ?: parts.getOrNull(1)] ?: "en"
        val (title, body) = when {
            parts.size == 3 && parts[0] == "pages" && parts[1] == "Customer" -> terms.getValue(lang)
            parts.size == 1 && parts[0] == "PPolicy" -> "Privacy policy" to
                "We keep your phone number, profile and orders to provide the service. We do not sell your data."
            parts.size == 2 && parts[0] == "AboutUs" -> about.getValue(lang)
            else -> return null
        }
        val dir = if (lang == "ar") "rtl" else "ltr"
        return "<!DOCTYPE html><html lang=\"$lang\" dir=\"$dir\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>$title</title></head>" +
            "<body><h1>$title</h1><p>$body</p></body></html>"
    }
}
