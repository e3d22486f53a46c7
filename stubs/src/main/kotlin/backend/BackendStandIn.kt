// Stand-in for the app's backend, which can't be had here: a small HTTP server on loopback that
// answers every call of the app's ApiService with the same JSON shapes, from data held in memory and
// seeded at start. When it saves a visit it pushes the alert under "Visitas" in the Firebase
// realtime database stand-in, as the real backend does.
package backend

import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import javax.imageio.ImageIO

class BackendStandIn private constructor(port: Int) {
    private data class User(
        val id: Int, val name: String, val email: String, val dni: String, val phone: String,
        val address: String, val role_id: Int, val photo: String?, val created_at: String,
        val password: String, var fcm_token: String? = null
    )

    private data class Product(
        val id: Int, val lote: String, val name: String, val description: String, val category: String,
        val usage_details: String, val chemical_composition: String, val price: String, val stock: Int,
        val expiration_date: String
    )

    private data class Block(val id: Int, val label: String, val start_time: String, val end_time: String)

    private data class AgronomistSchedule(
        val id: Int, val agronomist_id: Int, val day_of_week: Int, val start_time: String, val end_time: String,
        val created_at: String, val updated_at: String
    )

    private data class Prescription(val product_id: Int, val dosage: String, val frequency: String)

    private data class Consultation(
        val id: Int, val visit_id: Int, val diagnosis: String?, val treatment: String?, val notes: String?,
        val prescriptions: List<Prescription>, val created_at: String, val updated_at: String
    )

    private class Visit(
        val id: Int, val customerId: Int, val agronomistId: Int, val date: LocalDate, val start: LocalTime,
        val end: LocalTime, val observations: String, var status: Int
    )

    private class Refusal(val code: Int, message: String) : Exception(message)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val origin get() = "http://127.0.0.1:${server.address.port}"
    val baseUrl get() = "$origin/api/"

    private val stamp = "2025-06-01T10:00:00"
    private val year = LocalDate.now().year
    private val users = listOf(
        User(1, "Carlos Quispe", "cliente@biogran.test", "45678912", "987654321", "Fundo Santa Rosa, Ica", 1, null, stamp, "cliente123"),
        User(2, "Ana Torres", "ana@biogran.test", "41234567", "912345678", "Av. Los Olivos 120, Lima", 2, "/photos/2.png", stamp, "agro123"),
        User(3, "Luis Ramos", "luis@biogran.test", "42345678", "923456789", "Jr. Ayacucho 45, Ica", 2, null, stamp, "agro123")
    )
    private val products = listOf(
        Product(1, "L-2301", "BioFol Plus", "Fertilizante foliar orgánico", "Fertilizantes", "2 L por hectárea", "N 10%, P 5%, K 5%", "45.50", 30, "2027-05-30"),
        Product(2, "L-2302", "Raíz Fuerte", "Enraizador de origen vegetal", "Fertilizantes", "1 L por cilindro", "Ácidos húmicos 12%", "38.00", 12, "2027-01-15"),
        Product(3, "L-2303", "NeemGuard", "Insecticida botánico a base de neem", "Insecticidas", "500 mL por cilindro", "Azadiractina 1.2%", "62.90", 3, "2026-12-31"),
        Product(4, "L-2304", "TrichoMax", "Fungicida biológico", "Fungicidas", "250 g por cilindro", "Trichoderma harzianum", "55.00", 20, "2027-03-10")
    )
    private val blocks = listOf(
        Block(1, "Mañana (08:00 - 12:00)", "08:00", "12:00"),
        Block(2, "Tarde (13:00 - 17:00)", "13:00", "17:00")
    )
    private val schedules = (1..5).map { AgronomistSchedule(it, 2, it, "08:00", "17:00", stamp, stamp) } +
        listOf(1, 3, 5).map { AgronomistSchedule(5 + it, 3, it, "09:00", "13:00", stamp, stamp) }
    private val visits = mutableListOf(
        Visit(1, 1, 2, LocalDate.of(year, 1, 15), LocalTime.of(9, 0), LocalTime.of(10, 0), "Hojas amarillas en el maíz", 2),
        Visit(2, 1, 2, LocalDate.of(year, 12, 28), LocalTime.of(8, 0), LocalTime.of(10, 0), "Revisión del riego", 1),
        Visit(3, 1, 3, LocalDate.of(year - 1, 11, 5), LocalTime.of(10, 0), LocalTime.of(11, 0), "Plaga en el algodón", 3),
        Visit(4, 1, 2, LocalDate.of(year, 6, 10), LocalTime.of(14, 0), LocalTime.of(15, 0), "Control de hongos", 1)
    )
    private val consultations = mutableMapOf(
        1 to Consultation(1, 1, "Deficiencia de nitrógeno", "Fertilización foliar", "Repetir en 15 días",
            listOf(Prescription(1, "2", "Cada 15 días")), stamp, stamp)
    )
    private val tokens = mutableMapOf<String, Int>()
    private val photo = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) image.setRGB(x, y, 0x2E7D32)
        ImageIO.write(image, "png", out)
    }.toByteArray()

    init {
        server.createContext("/") { exchange ->
            val (code, body) = try {
                synchronized(this) { route(exchange) }
            } catch (refusal: Refusal) {
                refusal.code to mapOf("message" to refusal.message)
            } catch (e: Exception) {
                422 to mapOf("message" to (e.message ?: e.toString()))
            }
            val bytes = if (body is ByteArray) body else gson.toJson(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, Any?> {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val query = form(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes().decodeToString()
        fun json() = gson.fromJson(body, JsonObject::class.java)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun user() = tokens[token]?.let { id -> users.first { it.id == id } } ?: throw Refusal(401, "No autenticado")
        val consultation = Regex("consultations/(\\d+)(/save)?").matchEntire(path)

        return when {
            path == "/photos/2.png" -> 200 to photo
            path == "login" -> login(form(body))
            path == "logout" -> user().let { tokens.remove(token); 200 to mapOf("message" to "Sesión cerrada") }
            path == "store-fcm-token" -> 200 to user().apply { fcm_token = query["fcm_token"] }.let { mapOf("message" to "Token guardado") }
            path == "customers" -> 200 to users.filter { it.role_id != 2 }
                .map { mapOf("id" to it.id, "name" to it.name, "document_number" to it.dni, "email" to it.email) }
            path == "customer/visits" -> 200 to visitsOf(user(), query) { it.customerId }
            path == "agronomist/visits" -> 200 to visitsOf(user(), query) { it.agronomistId }
            path == "consultations/products" -> user().let { 200 to products }
            consultation != null && consultation.groupValues[2].isEmpty() -> user().let {
                200 to (consultations[consultation.groupValues[1].toInt()] ?: throw Refusal(404, "Sin consulta"))
            }
            consultation != null -> saveConsultation(user(), consultation.groupValues[1].toInt(), json())
            path == "disponibilidad/hour-blocks" -> 200 to blocks
            path == "disponibilidad/search" -> search(json())
            path == "disponibilidad/save-visit" -> saveVisit(json())
            else -> throw Refusal(404, "No encontrado: $path")
        }
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun userJson(user: User) = mapOf(
        "id" to user.id, "name" to user.name, "email" to user.email, "dni" to user.dni, "phone" to user.phone,
        "address" to user.address, "role_id" to user.role_id, "profile_photo_url" to user.photo?.let { origin + it },
        "created_at" to user.created_at
    )

    private fun login(form: Map<String, String>): Pair<Int, Any?> {
        val user = users.firstOrNull { it.email == form["email"] && it.password == form["password"] }
            ?: return 401 to mapOf("success" to false, "message" to "Credenciales incorrectas")
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return 200 to mapOf("success" to true, "user" to userJson(user), "jwt" to token)
    }

    private fun visitsOf(user: User, query: Map<String, String>, party: (Visit) -> Int): List<Map<String, Any?>> {
        val start = query["start"]?.let { LocalDate.parse(it.take(10)) } ?: LocalDate.MIN
        val end = query["end"]?.let { LocalDate.parse(it.take(10)) } ?: LocalDate.MAX
        return visits.filter { party(it) == user.id && it.date in start..end }.map { visit ->
            val customer = users.first { it.id == visit.customerId }
            val agronomist = users.first { it.id == visit.agronomistId }
            val consultation = consultations[visit.id]
            mapOf(
                "id" to visit.id, "customer_id" to visit.customerId, "agronomist_id" to visit.agronomistId,
                "date" to "${visit.date}T00:00:00", "start_time" to "${visit.date}T${visit.start}:00",
                "end_time" to "${visit.date}T${visit.end}:00",
                "duration" to (visit.end.toSecondOfDay() - visit.start.toSecondOfDay()) / 60,
                "observations" to visit.observations, "status" to visit.status,
                "customer" to if (user.role_id != 2) null else mapOf(
                    "id" to customer.id, "name" to customer.name, "email" to customer.email, "phone" to customer.phone
                ),
                "agronomist" to if (user.role_id == 2) null else mapOf(
                    "id" to agronomist.id, "user_id" to agronomist.id, "document_number" to agronomist.dni, "active" to 1,
                    "user" to userJson(agronomist).minus("dni").minus("role_id")
                ),
                "diagnosis" to consultation?.diagnosis, "treatment" to consultation?.treatment,
                "notes" to consultation?.notes, "prescriptions" to consultation?.prescriptions
            )
        }
    }

    private fun saveConsultation(user: User, visitId: Int, body: JsonObject): Pair<Int, Any?> {
        val visit = visits.firstOrNull { it.id == visitId } ?: throw Refusal(404, "Visita no encontrada")
        if (user.id != visit.customerId && user.id != visit.agronomistId) throw Refusal(403, "No es parte de la visita")
        val status = body["status"].asInt
        if (status != 2 && status != 3) throw Refusal(422, "Estado inválido")
        val prescriptions = body.getAsJsonArray("prescriptions")?.map { it.asJsonObject }.orEmpty().map { p ->
            val productId = p["product_id"].asInt
            if (products.none { it.id == productId }) throw Refusal(422, "Producto desconocido: $productId")
            Prescription(productId, p["dosage"].asString, p["frequency"].asString)
        }
        fun text(key: String) = body[key]?.takeUnless { it.isJsonNull }?.asString
        val now = java.time.LocalDateTime.now().withNano(0).toString()
        consultations[visitId] = Consultation(
            consultations[visitId]?.id ?: (consultations.size + 1), visitId, text("diagnosis"), text("treatment"),
            text("notes"), prescriptions, consultations[visitId]?.created_at ?: now, now
        )
        visit.status = status
        return 200 to mapOf("message" to "Consulta guardada")
    }

    /** A slot is one hour; "hour" holds the id of the chosen hour block. */
    private fun slots(agronomistId: Int, date: LocalDate, from: LocalTime, to: LocalTime): List<LocalTime> {
        val schedule = schedules.firstOrNull { it.agronomist_id == agronomistId && it.day_of_week == date.dayOfWeek.value }
            ?: return emptyList()
        val end = minOf(to, LocalTime.parse(schedule.end_time))
        return generateSequence(maxOf(from, LocalTime.parse(schedule.start_time))) { it.plusHours(1) }
            .takeWhile { !it.plusHours(1).isAfter(end) }.toList()
    }

    private fun taken(agronomistId: Int, date: LocalDate, start: LocalTime, end: LocalTime) = visits.any {
        it.agronomistId == agronomistId && it.date == date && it.status != 3 && it.start < end && start < it.end
    }

    private fun search(body: JsonObject): Pair<Int, Any?> {
        val date = LocalDate.parse(body["date"].asString)
        val block = blocks.firstOrNull { it.id.toString() == body["hour"].asString } ?: throw Refusal(422, "Bloque desconocido")
        val availabilities = users.filter { it.role_id == 2 }.mapNotNull { agronomist ->
            val slots = slots(agronomist.id, date, LocalTime.parse(block.start_time), LocalTime.parse(block.end_time))
            if (slots.isEmpty()) null else agronomist.id.toString() to mapOf(
                "agronomist" to mapOf("id" to agronomist.id, "user" to userJson(agronomist)),
                "schedules" to slots.map {
                    mapOf("start_time" to it.toString(), "disabled" to taken(agronomist.id, date, it, it.plusHours(1)))
                }
            )
        }.toMap()
        return 200 to mapOf("availabilities" to availabilities, "selectedSchedules" to null)
    }

    private fun saveVisit(body: JsonObject): Pair<Int, Any?> {
        val customer = users.firstOrNull { it.id == body["customer_id"].asInt && it.role_id != 2 }
            ?: throw Refusal(422, "Cliente desconocido")
        val agronomist = users.firstOrNull { it.id == body["agronomist_id"].asInt && it.role_id == 2 }
            ?: throw Refusal(422, "Agrónomo desconocido")
        val date = LocalDate.parse(body["date"].asString)
        val start = LocalTime.parse(body["start_time"].asString)
        val end = LocalTime.parse(body["end_time"].asString)
        val free = slots(agronomist.id, date, start, end)
        if (free.size.toLong() != java.time.Duration.between(start, end).toHours() || free.isEmpty() ||
            taken(agronomist.id, date, start, end)
        ) throw Refusal(409, "Horario no disponible")
        val visit = Visit(visits.maxOf { it.id } + 1, customer.id, agronomist.id, date, start, end,
            body["observations"]?.asString.orEmpty(), 1)
        visits.add(visit)
        Firebase.database.reference.child("Visitas").push().setValue(
            mapOf(
                "agronomo" to agronomist.name, "cliente" to customer.name, "date" to date.toString(),
                "start_time" to start.toString(), "end_time" to end.toString(), "id_agronomist" to agronomist.id,
                "id_customer" to customer.id, "message" to "Nueva visita agendada", "observations" to visit.observations
            )
        )
        return 201 to mapOf("message" to "Visita agendada", "visit" to body)
    }

    companion object {
        /** Starts the stand-in on loopback; port 0 takes a free one (see [baseUrl]). */
        fun start(port: Int = 0) = BackendStandIn(port)

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = start(args.firstOrNull()?.toInt() ?: 8080)
            println("Backend stand-in listening at ${backend.baseUrl}")
        }
    }
}
