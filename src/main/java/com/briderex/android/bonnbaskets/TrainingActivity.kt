/*
 * Drives the game from Sceneform's per-frame update. While no hoop exists, each frame looks for a
 * tracked plane and builds the hoop on the first one; afterwards, each frame warns a player
 * standing too close and moves the ball held in ballNode. Textures and the rim material load
 * asynchronously in onCreate, and the hoop's nodes take whichever renderables are present when the
 * plane is found. gameRunning gates goals and the end of the game, so startGame and exitChallenge
 * each act once per game. In the shootout, the socket's member-info listener belongs to this
 * screen until killActivity hands it back on destroy.
 */
package com.briderex.android.bonnbaskets

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.TextView

import com.briderex.android.Stats
import com.briderex.android.socket.SocketHelper
import com.briderex.android.util.User
import com.github.ybq.android.spinkit.SpinKitView
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.ux.ArFragment

import java.util.concurrent.TimeUnit

import kotlin.math.sqrt

/**
 * The AR basketball game. A hoop is set up ahead of the phone once the floor is found; each tap
 * (or flick of the phone) drops a ball 5 m ahead of the camera, and a ball that falls through the
 * rim is a goal. Training (`ar_training` true) only counts goals. The shootout pairs the player
 * with another member through the backend's player-ready call and the socket, then both throw for
 * SHOOTOUT_SECONDS; each goal is sent to the opponent, and the points go back to MainActivity.
 * CompletableFuture, used for every texture and material load, exists only from API 24.
 */
@TargetApi(Build.VERSION_CODES.N)
class TrainingActivity : AppCompatActivity(), SensorEventListener {
    val tag = "TrainingActivity"

    lateinit var arFragment: ArFragment
    lateinit var netNode: Node
    lateinit var warningText: TextView
    lateinit var arQuitAlertDialog: AlertDialog
    lateinit var sensorManager: SensorManager
    /**
     * Assigned only on the shootout path of hoopSetup, so training never touches it.
     */
    lateinit var socketHelper: SocketHelper
    lateinit var notificationImg: Button
    lateinit var opponent: User

    /**
     * The ball moveBall works on; a flick throws only while it is null, and moveBall clears it
     * once the ball drops RIM_HEIGHT below the rim.
     */
    var ballNode: AnchorNode? = null
    var ballRenderable: ModelRenderable? = null
    var basketOriginRenderable: ModelRenderable? = null

    var pointsWon = 0
    var isTraining = true
    var userWonShootout = false
    /**
     * Sent along with each goal in sendPlayerScored.
     */
    var isPlayerOne = false
    var opponentScore = 0
    val messageHandler = Handler()

    private lateinit var infoText: TextView
    private lateinit var spinner: SpinKitView
    /**
     * The day's results from the "ar_leaders" extra; exitChallenge uses index 0 as the gold
     * threshold, 1 as silver and 2 as bronze, and ignores the array when it is missing or shorter
     * than three.
     */
    private var leadScores: IntArray? = null
    private var netRenderable: ModelRenderable? = null
    private var hoopNode: AnchorNode? = null
    /**
     * The ball whose fall is being simulated, compared with ballNode to notice that a new ball has
     * replaced it.
     */
    private var flyingBall: AnchorNode? = null
    /**
     * Downward speed in m/s, reset to 0 for each new ball.
     */
    private var ballSpeed = 0f
    private var score = 0
    private var gameRunning = false
    private var secondsLeft = 0L
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isTraining = intent.getBooleanExtra("ar_training", true)
        leadScores = intent.getIntArrayExtra("ar_leaders")
        Stats.StartGameEvent(if (isTraining) MainActivity.GameType.MARKER_TYPE_SHOOTOUT_TRAINING
                else MainActivity.GameType.MARKER_TYPE_SHOOTOUT)
        setContentView(R.layout.activity_ar_shootout)

        arFragment = supportFragmentManager.findFragmentById(R.id.ux_fragment) as ArFragment
        infoText = findViewById(R.id.text_info)
        warningText = findViewById(R.id.text_warnings)
        spinner = findViewById(R.id.spin_kit)
        notificationImg = findViewById(R.id.img_user_scored)
        findViewById<Button>(R.id.btn_close).setOnClickListener {
            // A running training ends normally with its result; a shootout, or a training not yet
            // started, asks before quitting with RESULT_CANCELED.
            if (isTraining && gameRunning) exitChallenge() else showArQuitAlertDialog()
        }
        warningText.setText(R.string.ar_shootout_find_floor)

        Texture.builder().setSource(this, R.drawable.ar_ball_texture).build()
                .thenAccept(BallTextureConsumer(this))
        Texture.builder().setSource(this, R.drawable.ar_basket_origin_texture).build()
                .thenAccept(BasketOriginTextureConsumer(this))
        // The rim is an orange cylinder of RIM_RADIUS and 2 cm height, centred on its node;
        // netRenderable stays null until this completes.
        MaterialFactory.makeOpaqueWithColor(this, Color(android.graphics.Color.rgb(239, 108, 0)))
                .thenAccept { material ->
                    netRenderable = ShapeFactory.makeCylinder(RIM_RADIUS, 0.02f, Vector3.zero(), material)
                }

        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        arFragment.arSceneView.setOnClickListener(BallSpawnClickListener(this))
        arFragment.arSceneView.scene.addOnUpdateListener { frameTime -> onSceneUpdate(frameTime) }
    }

    override fun onResume() {
        super.onResume()
        // Devices without an accelerometer get no flick throws; taps still work.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    override fun onPause() {
        // Unregistered while paused so sensor events stop while the screen is not in front.
        sensorManager.unregisterListener(this)
        super.onPause()
    }

    override fun onDestroy() {
        killActivity()
        super.onDestroy()
    }

    /**
     * A flick of the phone, well above gravity, throws a ball as a tap does.
     */
    override fun onSensorChanged(event: SensorEvent) {
        val a = event.values
        // Throws when the acceleration magnitude exceeds 25 m/s², well above the 9.81 of a phone
        // at rest: (15, 9.8, 18) gives about 25.4 and throws, while (0, 9.8, 20) gives about 22.3
        // and does not.
        if (ballNode == null && sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) > THROW_ACCELERATION) {
            BallSpawnClickListener(this).onClick(arFragment.arSceneView)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    private fun onSceneUpdate(frameTime: FrameTime) {
        val frame = arFragment.arSceneView.arFrame ?: return
        if (hoopNode == null) {
            // Only planes updated in this frame are checked, and the first one in TRACKING state
            // is taken.
            val plane = frame.getUpdatedTrackables(Plane::class.java)
                    .firstOrNull { it.trackingState == TrackingState.TRACKING } ?: return
            hoopSetup(frame.camera.pose, plane)
            return
        }
        checkUserPosition()
        moveBall(frameTime.deltaSeconds)
    }

    /**
     * The hoop goes HOOP_DISTANCE ahead of the phone, level, with its rim RIM_HEIGHT above the
     * floor. Training starts at once; the shootout first asks the backend for an opponent.
     */
    private fun hoopSetup(cameraPose: Pose, floor: Plane) {
        // The camera looks along its local -Z, so this is the viewing direction in world
        // coordinates.
        val ahead = cameraPose.getTransformedAxis(2, -1f)
        // Dropping y keeps the hoop level and at a fixed horizontal distance however the phone is
        // tilted: looking 45° down, (0, -0.71, -0.71) becomes (0, 0, -1), scaled to 4 m.
        val flat = Vector3(ahead[0], 0f, ahead[2]).normalized().scaled(HOOP_DISTANCE)
        // Height comes from the plane's centre, not the camera, so the rim sits RIM_HEIGHT above
        // the floor.
        val hoopPose = Pose.makeTranslation(cameraPose.tx() + flat.x,
                floor.centerPose.ty() + RIM_HEIGHT, cameraPose.tz() + flat.z)
        val sceneView = arFragment.arSceneView
        hoopNode = AnchorNode(sceneView.session.createAnchor(hoopPose))
        hoopNode!!.setParent(sceneView.scene)
        Node().apply {
            setParent(hoopNode)
            renderable = basketOriginRenderable
        }
        netNode = Node().apply {
            name = "Net"
            setParent(hoopNode)
            renderable = netRenderable
        }
        arFragment.planeDiscoveryController.hide()

        if (isTraining) {
            startGame()
            return
        }
        infoText.setText(R.string.ar_shootout_searching_opponent)
        warningText.text = ""
        // The helper must already exist in AppSettings, made by createSocketHelper.
        socketHelper = AppSettings.getInstance().socketHelper
        // Takes over the member-info events until killActivity restores the main activity's
        // listener.
        socketHelper.setOnMemberInfoReceivedListener(TrainingMemberDiscussionListener(this))
        AppSettings.getInstance().restHelper.playerReady(AppSettings.getMemberID(),
                HoopSetupPlayerReadyListener(this))
    }

    private fun checkUserPosition() {
        if (!this::netNode.isInitialized || !this::warningText.isInitialized) {
            return
        }
        val camera = arFragment.arSceneView.scene.camera.worldPosition
        val stepBack = getString(R.string.ar_shootout_step_back)
        // Height is ignored, so only the floor distance counts: a camera at (0, 1.5, 0) and a rim
        // at (0, 3.05, -1) are 1.0 m apart, below 1.5, so the warning shows.
        if (horizontalDistance(camera, netNode.worldPosition) < MIN_DISTANCE_TO_HOOP) {
            warningText.text = stepBack
        } else if (warningText.text == stepBack) {
            warningText.text = ""
        }
    }

    /**
     * The thrown ball falls under gravity; its centre passing down through the rim's plane inside
     * the ring is a goal. A new ball replaces the one in flight.
     */
    private fun moveBall(deltaSeconds: Float) {
        val ball = ballNode ?: return
        if (!this::netNode.isInitialized) {
            return
        }
        if (ball !== flyingBall) {
            // The previous ball leaves the scene when a new one takes its place.
            flyingBall?.setParent(null)
            flyingBall = ball
            ballSpeed = 0f
        }
        val before = ball.worldPosition
        // Speed is updated before position; at 60 fps (0.0167 s), the first frame gives 0.16 m/s
        // and a 2.7 mm drop.
        ballSpeed += GRAVITY * deltaSeconds
        val after = Vector3(before.x, before.y - ballSpeed * deltaSeconds, before.z)
        ball.worldPosition = after

        val rim = netNode.worldPosition
        // A goal needs the centre to cross the rim plane downward in this frame within RIM_RADIUS
        // horizontally; since only y changes, a ball 0.1 m off centre scores and one 0.3 m off
        // misses.
        if (before.y >= rim.y && after.y < rim.y && horizontalDistance(after, rim) < RIM_RADIUS) {
            scored()
        }
        // rim.y minus RIM_HEIGHT is the floor level the hoop was placed from, so the ball is
        // removed when it reaches the floor.
        if (after.y < rim.y - RIM_HEIGHT) {
            ball.setParent(null)
            ballNode = null
            flyingBall = null
        }
    }

    private fun horizontalDistance(a: Vector3, b: Vector3): Float {
        val dX = a.x - b.x
        val dZ = a.z - b.z
        return sqrt(dX * dX + dZ * dZ)
    }

    private fun scored() {
        if (!gameRunning) {
            return
        }
        score++
        if (!isTraining) {
            socketHelper.sendPlayerScored(opponent.memberID, isPlayerOne)
        }
        updateScoreLabel()
    }

    fun startGame() {
        if (gameRunning) {
            return
        }
        gameRunning = true
        spinner.visibility = View.GONE
        warningText.setText(R.string.ar_shootout_tap_to_throw)
        if (!isTraining) {
            secondsLeft = SHOOTOUT_SECONDS
            countDownTimer = object : CountDownTimer(TimeUnit.SECONDS.toMillis(SHOOTOUT_SECONDS), 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Adding 999 ms rounds up to whole seconds: 58 001 ms shows 59 and 500 ms
                    // shows 1, so the last tick before onFinish shows 1.
                    secondsLeft = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished + 999)
                    updateScoreLabel()
                }

                override fun onFinish() {
                    secondsLeft = 0
                    updateScoreLabel()
                    exitChallenge()
                }
            }.start()
        }
        updateScoreLabel()
    }

    fun updateScoreLabel() {
        infoText.text = if (isTraining) {
            getString(R.string.ar_training_goals, score)
        } else {
            getString(R.string.ar_shootout_score, score, opponentScore,
                    if (this::opponent.isInitialized) opponent.fName else "", secondsLeft)
        }
    }

    /**
     * Ends the game: the shootout's points are 300 for any goal plus 800, 500 or 300 for reaching
     * the best, second or third result of the day. The result shows on notificationImg while it
     * fades out, then ExitChallengeAnimationListener sets the activity's result and finishes.
     */
    private fun exitChallenge() {
        // Repeated calls, such as further taps on close, return here once the game has ended.
        if (!gameRunning) {
            return
        }
        gameRunning = false
        countDownTimer?.cancel()
        if (isTraining) {
            notificationImg.text = getString(R.string.ar_training_goals, score)
        } else {
            userWonShootout = score > opponentScore
            val leaders = leadScores
            // A game with no goals earns nothing and sends no result to the backend.
            if (score > 0) {
                pointsWon += AR_COMPLETED_POINTS
                // Thresholds are inclusive and only the best tier reached pays: with leaders [12,
                // 9, 5], a score of 10 earns 300 + 500 = 800, 12 earns 1100 and 4 earns 300.
                if (leaders != null && leaders.size >= 3) {
                    if (score >= leaders[0]) {
                        pointsWon += AR_GOLD_PLUS_POINTS
                    } else if (score >= leaders[1]) {
                        pointsWon += AR_SILVER_PLUS_POINTS
                    } else if (score >= leaders[2]) {
                        pointsWon += AR_BRONZE_PLUS_POINTS
                    }
                }
                AppSettings.getInstance().restHelper.addGoalieGameResult(score)
            }
            notificationImg.text = getString(
                    if (userWonShootout) R.string.ar_shootout_won else R.string.ar_shootout_lost,
                    score, opponentScore)
        }
        notificationImg.visibility = View.VISIBLE
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = EXIT_ANIMATION_MILLIS
        fadeOut.setAnimationListener(ExitChallengeAnimationListener(this))
        notificationImg.startAnimation(fadeOut)
    }

    private fun showArQuitAlertDialog() {
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_quit_ar, null)
        // A new dialog is built each time; the field keeps the latest so killActivity can dismiss
        // it.
        arQuitAlertDialog = AlertDialog.Builder(this, R.style.ArAlertDialog).setView(dialogLayout).create()
        dialogLayout.findViewById<Button>(R.id.btn_cancel).setOnClickListener { arQuitAlertDialog.dismiss() }
        dialogLayout.findViewById<Button>(R.id.btn_quit).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            arQuitAlertDialog.dismiss()
            finish()
        }
        arQuitAlertDialog.show()
    }

    /**
     * Stops the timer and the sensor, closes the dialog and gives the socket's events back to
     * MainActivity.
     */
    private fun killActivity() {
        countDownTimer?.cancel()
        if (this::arQuitAlertDialog.isInitialized && arQuitAlertDialog.isShowing) {
            arQuitAlertDialog.dismiss()
        }
        if (this::sensorManager.isInitialized) {
            sensorManager.unregisterListener(this)
        }
        if (this::socketHelper.isInitialized) {
            // Passes null when no main activity is registered in AppSettings.
            socketHelper.setOnMemberInfoReceivedListener(AppSettings.getInstance().activity?.memberInfoReceivedListener)
        }
    }

    companion object {
        private const val AR_BRONZE_PLUS_POINTS = 300
        private const val AR_GOLD_PLUS_POINTS = 800
        private const val AR_SILVER_PLUS_POINTS = 500
        private const val AR_COMPLETED_POINTS = 300

        private const val SHOOTOUT_SECONDS = 60L
        private const val EXIT_ANIMATION_MILLIS = 2000L
        /**
         * Distances here are metres in the AR scene, GRAVITY is in m/s², and THROW_ACCELERATION is
         * compared with the accelerometer magnitude in m/s².
         */
        private const val HOOP_DISTANCE = 4.0f
        private const val RIM_HEIGHT = 3.05f
        private const val RIM_RADIUS = 0.23f
        private const val MIN_DISTANCE_TO_HOOP = 1.5f
        private const val GRAVITY = 9.81f
        private const val THROW_ACCELERATION = 25f
    }
}
