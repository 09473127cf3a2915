/*
 * Runs an augmented-reality cone drill on the largest tracked floor plane. The player stands at a
 * center spot, walks out to set a first cone, then follows a spinning arrow to three more spots on
 * the same circle. After that the player returns to touch the center and then races a countdown,
 * touching whichever cone is highlighted. Every AR frame goes to onSceneUpdate, which picks the
 * plane, turns the text labels toward the camera and dispatches on the integer state, which runs
 * from 0 to 4. Models, textures and labels load asynchronously into nullable fields that the
 * placement code checks or safe-calls. When the stored plane collapses, the activity restarts
 * itself with its progress in intent extras; onCreate reads them back, and the restore methods
 * rebuild the cones without distance checks while savedState is not -1.
 */
package com.briderex.android.bonnbaskets

import android.annotation.TargetApi
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.briderex.android.Stats
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Camera
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.Scene
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Texture
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.ux.ArFragment

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

@TargetApi(Build.VERSION_CODES.N)
class ConesActivity : AppCompatActivity() {
    /**
     * Timer label node; searchPlaying reparents it to whichever cone is highlighted and removes it
     * from that cone once the cone is touched.
     */
    internal val virtualTimerNode = Node().apply {
        name = "Virtual timer"
    }

    /**
     * Spinning arrow shown 0.5 above the next spot to fill; changePlaceForArrow moves this one
     * node from spot to spot.
     */
    private val arrowNode = Node().apply {
       name = "Arrow"
    }

    /**
     * torNodeOne to torNodeFour are rings under the placed cones, kept at one-hundredth scale
     * until searchPlaying highlights one by scaling it to 1.
     */
    private val torNodeOne = Node().apply {
        name = "TorNodeOne"
    }
    /**
     * Holds the original description renderable; instructionForUser points at its TextView, so
     * instruction text changes show on this label and not on the four copies.
     */
    private val textNodePut = Node().apply {
        name = "TextNodePut"
    }
    /**
     * Four labels around the center spot, laid out by placeDescription and removed once the first
     * cone is set.
     */
    private val textNodeInstructionOne = Node()
    private val textNodeInstructionTwo = Node()
    private val textNodeInstructionThree = Node()
    private val textNodeInstructionFour = Node()

    /**
     * Large torus around the center; placeFirstCone swaps its material between orange, yellow and
     * green to show how far out the player is, and it is detached when the first cone lands.
     */
    private val bigTorusNode = Node()

    private val startConeNod = Node().apply {
        name = "startConeNod"
    }

    private val torNodeTwo = Node().apply {
        name = "torNodeTwo"
    }
    private val torNodeThree = Node().apply {
        name = "torNodeThree"
    }
    private val torNodeFour = Node().apply {
        name = "torNodeFour"
    }
    private lateinit var arFragment: ArFragment
    private var session: Session? = null

    /**
     * Three tinted copies of the torus material, created once the torus model loads; until then
     * they stay null.
     */
    private var materialOrange: Material? = null
    private var materialYellow: Material? = null
    private var materialGreen: Material? = null
    internal var materialMagenta: Material? = null
    private var instructionForUser: TextView? = null
    /**
     * First tracked plane that passed the size check; when its area reads as zero, the activity
     * restarts itself.
     */
    private var plane: Plane? = null
    internal var handler: Handler? = null
    private var torus: ModelRenderable? = null
    /**
     * Area gate the current plane must exceed before play logic runs; it is set to four times the
     * first plane's area and cleared to 0 after four seconds.
     */
    private var initialSize = 0f
    private var scene: Scene? = null
    internal var groundDecor: ModelRenderable? = null
    private var groundDecorNode: AnchorNode? = null
    private var startCone: ModelRenderable? = null
    private var firstCone: ModelRenderable? = null
    private var arrowDown: ModelRenderable? = null
    private var firstConeNode: AnchorNode? = null
    private var secondCone: ModelRenderable? = null
    private var thirdCone: ModelRenderable? = null
    private var fourCone: ModelRenderable? = null
    /**
     * Game phase, one of the STATE_ constants 0 to 4; onSceneUpdate dispatches on it every frame.
     */
    private var state = 0
    private var camera: Camera? = null
    private var thirdConeNode: AnchorNode? = null
    private var fourConeNode: AnchorNode? = null
    private var viewTextDescOne: ViewRenderable? = null
    private var viewTextDescThri: ViewRenderable? = null
    private var viewTextDescTwo: ViewRenderable? = null
    private var viewTextDescFour: ViewRenderable? = null
    internal var virtualTimerText: TextView? = null
    internal var torGameOne: ModelRenderable? = null
    internal var torGameTwo: ModelRenderable? = null
    internal var torGameThree: ModelRenderable? = null
    internal var torGameFour: ModelRenderable? = null
    /**
     * True while a cone is highlighted and waiting to be touched; cleared on touch so the next
     * frame picks another cone.
     */
    private var coneMarked = false
    private var activeNode: Node? = null
    /**
     * Countdown start used on restore, in the same milliseconds as the 120-second default in
     * startCountDownTimer; mapCone also packs it into the restart intent.
     */
    internal var remainingTime = 0L
    private var activeAnchorNode: AnchorNode? = null
    private var arrowAnimation: ObjectAnimator? = null

    private var countDownTimer: CountDownTimer? = null
    internal var pointsWon = 0
    private var secondConeNode: AnchorNode? = null
    internal var smallMagentaTorus: ModelRenderable? = null
    /**
     * Sound ids indexed by the SOUND_ constants: 0 and 1 are knocks, 2 to 5 the four cone number
     * sounds, 6 training, 7 and 8 whistles.
     */
    internal var soundIDs = IntArray(9)
    internal var sounds: SoundPool? = null
    /**
     * Cones touched in the play phase, which is the basis of the score in finishGame.
     */
    private var touchedCones = 0
    private var arQuitAlertDialog: AlertDialog? = null
    /**
     * Leader thresholds from the "ar_leaders" extra; finishGame reads entries 0, 1 and 2 as the
     * gold, silver and bronze marks.
     */
    private var leadScores: IntArray? = null
    private var vibration: Vibrator? = null

    /**
     * -1 for a fresh game, otherwise the state the activity was restarted in. While it is not -1,
     * the place*Cone methods skip their distance checks. The restore methods set it back to -1
     * when they are done.
     */
    private var savedState = -1

    /**
     * Cone textures are kept as futures so each cone model can be joined with its texture through
     * thenAcceptBoth.
     */
    private lateinit var firstConeTexture: CompletableFuture<Texture>
    private lateinit var secondConeTexture: CompletableFuture<Texture>
    private lateinit var theeConeTexture: CompletableFuture<Texture>
    private lateinit var fourConeTexture: CompletableFuture<Texture>

    /**
     * Number of the next cone to place: 2 to 4 while placing and 5 once all four are down; saved
     * as ACTIVE_CONE.
     */
    private var activePlayCone = -1
    /**
     * Set while a restore runs so that onSceneUpdate returns before dispatching; each replace
     * method clears it at its end.
     */
    private var lockUpdate = false
    /**
     * Copy of the restored ACTIVE_CONE; replaceOtherCones uses it to decide how many cones to
     * rebuild.
     */
    private var lastActiveCone = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Stats.StartGameEvent(MainActivity.GameType.MARKER_TYPE_CONES)
        setContentView(R.layout.cones_activity_layout)

        arFragment = supportFragmentManager.findFragmentById(R.id.ux_fragment) as ArFragment

        findViewById<ImageButton>(R.id.backButton).setOnClickListener { showArQuitAlertDialog() }

        createSounds()
        initModels()

        // Extras must be present; finishGame needs this leader array.
        leadScores = intent.extras!!.getIntArray("ar_leaders")


        // mapCone writes STATE only for states 2 to 4; a launch without it leaves savedState at -1
        // and starts fresh.
        savedState = intent.getIntExtra(STATE, -1)

        if (savedState != -1) {
            state = savedState
            activePlayCone = intent.getIntExtra(ACTIVE_CONE, -1)
            lastActiveCone = activePlayCone
            remainingTime = intent.getLongExtra(TIMER, 0)
            touchedCones = intent.getIntExtra(TOUCHED_CONES, 0)
        }

        vibration = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        val arSceneView = arFragment.arSceneView


        // Every rendered frame drives the game through onSceneUpdate.
        arSceneView.scene
                .addOnUpdateListener { frameTime ->
                    onSceneUpdate(frameTime)
                }

        // The handler is bound to the main thread here; it runs the four-second gate reset and the
        // delayed finish.
        handler = Handler()

    }

    override fun onRestart() {
        super.onRestart()
        // Resumes the sound streams paused by autoPause in onStop.
        sounds?.autoResume()
    }

    override fun onStop() {
        super.onStop()
        sounds?.autoPause()
    }

    override fun onDestroy() {
        // Cancels the timer and the arrow animation and drops delayed callbacks, including a
        // pending finish.
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        arrowAnimation?.cancel()
        sounds?.release()
        handler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun createSounds() {
        // At most four sounds play at once; ids are stored by slot so callers index soundIDs with
        // the SOUND_ constants.
        sounds = SoundPool.Builder().setMaxStreams(4).build()
        soundIDs[SOUND_KNOCK1_ID] = sounds!!.load(this, R.raw.knock1, 1)
        soundIDs[SOUND_KNOCK2_ID] = sounds!!.load(this, R.raw.knock2, 1)
        soundIDs[SOUND_NUMBER_SOUNDS_BASE_ID] = sounds!!.load(this, R.raw.sound_1, 1)
        soundIDs[SOUND_NUMBER_SOUNDS_BASE_ID + 1] = sounds!!.load(this, R.raw.sound_2, 1)
        soundIDs[SOUND_NUMBER_SOUNDS_BASE_ID + 2] = sounds!!.load(this, R.raw.sound_3, 1)
        soundIDs[SOUND_NUMBER_SOUNDS_BASE_ID + 3] = sounds!!.load(this, R.raw.sound_4, 1)
        soundIDs[SOUND_TRAINING] = sounds!!.load(this, R.raw.training1, 1)
        soundIDs[SOUND_WHISTLE1] = sounds!!.load(this, R.raw.whistle1, 1)
        soundIDs[SOUND_WHISTLE2] = sounds!!.load(this, R.raw.whistle2, 1)
    }

    private fun initModels() {
        // All four textures start building here; each cone builder below waits on both its model
        // and its texture.
        val firstConeTextureBuilder = Texture.builder().setSource(this, R.drawable.cone_sch1)
        firstConeTexture = firstConeTextureBuilder.build()

        val secondConeTextureBuilder = Texture.builder().setSource(this, R.drawable.cone_sch2)
        secondConeTexture = secondConeTextureBuilder.build()

        val threeConeTextureBuilder = Texture.builder().setSource(this, R.drawable.cone_sch3)
        theeConeTexture = threeConeTextureBuilder.build()

        val fourConeTextureBuilder = Texture.builder().setSource(this, R.drawable.cone_sch4)
        fourConeTexture = fourConeTextureBuilder.build()

        // One torus model yields three tinted material copies; it starts orange, the color for
        // standing too close.
        ModelRenderable.builder()
            .setSource(this, R.raw.torus_t)
            .build()
            .thenAcceptAsync { modelRenderable ->
                materialOrange = modelRenderable.material.makeCopy()
                materialOrange?.setFloat3("baseColorTint",
                        Color(android.graphics.Color.rgb(234, 125, 48)))
                materialYellow = modelRenderable.material.makeCopy()
                materialYellow?.setFloat3("baseColorTint",
                        Color(android.graphics.Color.rgb(254, 207, 51)))
                materialGreen = modelRenderable.material.makeCopy()
                materialGreen?.setFloat3("baseColorTint",
                        Color(android.graphics.Color.rgb(0, 255, 0)))
                modelRenderable.material = materialOrange
                torus = modelRenderable
            }
            .exceptionally {
                onError()
            }


        // The start cone at the center uses the model without any texture.
        ModelRenderable.builder()
            .setSource(this, R.raw.cone_export)
            .build()
            .thenAccept { modelRenderable -> startCone = modelRenderable }
            .exceptionally {
                onError()
            }

        // Runs only after both the model and the texture complete; a failure of either reaches
        // exceptionally, which shows a toast and leaves firstCone null, and putNewCone waits for
        // it to be non-null.
        ModelRenderable.builder()
            .setSource(this, R.raw.cone_export)
            .build()
            .thenAcceptBoth(firstConeTexture) { modelRenderable, texture ->
                firstCone = modelRenderable
                firstCone?.material?.setTexture("baseColor", texture)
            }
            .exceptionally {
                onError()
            }

        // The arrow gets its own tinted material copy before it is stored.
        ModelRenderable.builder()
            .setSource(this, R.raw.arrow)
            .build()
            .thenAcceptAsync { modelRenderable ->
                val material = modelRenderable.material
                        .makeCopy()

                material?.setFloat3("baseColorTint",  Color(android.graphics.Color.rgb(237, 0, 140)))
                modelRenderable.material = material
                arrowDown = modelRenderable
            }

        ModelRenderable.builder()
            .setSource(this, R.raw.cone_export)
            .build()
            .thenAcceptBoth(secondConeTexture) { modelRenderable, texture ->
                secondCone = modelRenderable
                secondCone?.material?.setTexture("baseColor", texture)
            }
            .exceptionally {
                onError()
            }

        ModelRenderable.builder()
            .setSource(this, R.raw.cone_export)
            .build()
            .thenAcceptBoth(theeConeTexture) { modelRenderable, texture ->
                thirdCone = modelRenderable
                thirdCone?.material?.setTexture("baseColor", texture)
            }
            .exceptionally {
                onError()
            }

        ModelRenderable.builder()
            .setSource(this, R.raw.cone_export)
            .build()
            .thenAcceptBoth(fourConeTexture) { modelRenderable, texture ->
                fourCone = modelRenderable
                fourCone?.material?.setTexture("baseColor", texture)
            }
            .exceptionally {
                onError()
            }


        Texture.builder().setSource(BitmapFactory.decodeResource(this.resources, R.drawable.llee)).build()
                .thenAccept(OpaqueTextureConsumer(this))


        // The transparent magenta material is ready before the small torus model is built, and
        // both are handed to MagentaTorusConsumer.
        val textureBlue = MaterialFactory.makeTransparentWithColor(this, Color(getColor(R.color.text_magenta)))
        textureBlue.thenAccept { material ->
            val factoryTorus = ModelRenderable.builder()
                .setSource(this, R.raw.torus_m)
                .build()
            factoryTorus.thenAcceptAsync(MagentaTorusConsumer(this, material))
        }

        // One label view is built and copied four times for the labels around the center. The
        // original goes to textNodePut, and instructionForUser is that original's TextView, not a
        // copy's.
        val descriptionFactory =
            ViewRenderable.builder().setView(this, R.layout.virtual_cone_text).build()
        descriptionFactory.thenAccept { viewRenderable: ViewRenderable? ->
            viewRenderable!!.isShadowCaster = false
            viewRenderable.isShadowReceiver = false
            viewTextDescOne = viewRenderable.makeCopy()
            viewTextDescTwo = viewRenderable.makeCopy()
            viewTextDescThri = viewRenderable.makeCopy()
            viewTextDescFour = viewRenderable.makeCopy()
            instructionForUser = viewRenderable.view?.findViewById(R.id.instruction)
            val text = getString(R.string.ar_cones_place_on_torus)
            viewTextDescOne?.view?.findViewById<TextView>(R.id.instruction)?.text = text
            viewTextDescTwo?.view?.findViewById<TextView>(R.id.instruction)?.text = text
            viewTextDescThri?.view?.findViewById<TextView>(R.id.instruction)?.text = text
            viewTextDescFour?.view?.findViewById<TextView>(R.id.instruction)?.text = text
            textNodePut.renderable = viewRenderable
        }

        // The timer label sits 0.4 above whatever anchor it is parented to; virtualTimerText is
        // its count TextView.
        val timerText =
            ViewRenderable.builder().setView(this, R.layout.virtual_timer).build()
        timerText.thenAccept { viewRenderable: ViewRenderable? ->
            viewRenderable!!.isShadowCaster = false
            viewRenderable.isShadowReceiver = false
            virtualTimerText = viewRenderable.view?.findViewById(R.id.timer_count)
            virtualTimerNode.localPosition = Vector3(0f, 0.4f, 0f)
            virtualTimerNode.renderable = viewRenderable
        }
    }

    private fun onSceneUpdate(frameTime: FrameTime) {
        val arSceneView = arFragment.arSceneView

        // Check that the arFrame has some info
        if (arSceneView.arFrame == null) {
            return
        }
        for (plane1 in arSceneView.arFrame.getUpdatedTrackables(Plane::class.java)) {
        }
        // Picks the largest plane, by extentX times extentZ, among the planes updated this frame
        // that are tracking.
        var plane: Plane? = null
        val updatedTrackables = arSceneView.arFrame.getUpdatedTrackables(Plane::class.java)
        for (plane1 in updatedTrackables) {
            if (plane == null || getPlaneSquare(plane1) > getPlaneSquare(plane)) {
                if (plane1.trackingState === TrackingState.TRACKING) {
                    plane = plane1
                }
            }
        }
        // This also returns when no plane updated this frame, so such frames do nothing.
        if (plane?.trackingState !== TrackingState.TRACKING) {
            return
        }

        // A stored plane whose area has dropped to zero restarts the activity with the progress
        // packed by mapState, once: later frames before this activity is gone start nothing.
        if (!isFinishing && this.plane != null && getPlaneSquare(this.plane) == 0f) {
            startActivity(mapState())
            finish()
        }
        // For the first tracked plane: store it, set the size gate, and show the scan hint (the
        // rescan text when restoring) and the plane discovery animation.
        if (this.plane == null) {
            this.plane = plane
            // Example: a first area of 0.5 m² gives a gate of 2.0, so the else branch runs once a
            // later plane exceeds 2.0 m², or after four seconds when the gate drops to 0.
            initialSize = getPlaneSquare(plane) * ADJUST_INITIAL_SIZE
            handler?.postDelayed({ initialSize = 0f }, TimeUnit.SECONDS.toMillis(4))

            findViewById<TextView>(R.id.instructionPlane).visibility = View.VISIBLE
            findViewById<TextView>(R.id.instructionPlane)
                    .text = getString(if (savedState != -1) R.string.rescan_floor else R.string.hold_device_down)
            arFragment.planeDiscoveryController.show()

        } else if (initialSize < getPlaneSquare(plane)) {
            // Any later, large-enough plane replaces the stored one; camera, scene and session are
            // refreshed each frame before dispatch.
            this.plane = plane

            arFragment.planeDiscoveryController.hide()

            camera = arSceneView.scene.camera
            scene = arFragment.arSceneView.scene
            session = arFragment.arSceneView.session
            // Labels exist only from state 1 on, so turning them is skipped while surfaces are
            // being searched.
            if (state > 0) {
                rotateTextToFrontOfCamera()
            }
            // Frames are ignored while lockUpdate is set by a restore.
            if (lockUpdate) {
                return
            }
            when (state) {
                STATE_SEARCHING_SURFACES -> placeStartCone()
                STATE_SEARCHING_PLACING_FIRST_CONE -> placeFirstCone()
                STATE_PLACING_OTHER_CONES -> placeOtherCone()
                STATE_WAITING_TO_TOUCH_CENTER -> touchCenter()
                STATE_SEARCHING_PLAYING -> searchPlaying()
            }
        }
    }


    /**
     * States before the first cone restart as a fresh game from surface search, with only the
     * leaders and no STATE (a STATE would make the new game a restore that never unlocks). Later
     * states carry the leaders, state, next cone, remaining time and touched count.
     */
    private fun mapState(): Intent {
        var intent = Intent(this, ConesActivity::class.java)
        when (state) {
            STATE_SEARCHING_SURFACES, STATE_SEARCHING_PLACING_FIRST_CONE -> intent.putExtra("ar_leaders", leadScores)
            STATE_PLACING_OTHER_CONES, STATE_WAITING_TO_TOUCH_CENTER, STATE_SEARCHING_PLAYING -> intent =
                    mapCone(intent)
        }

        return intent
    }

    private fun mapCone(intent: Intent): Intent {
        // onCreate reads these keys back: STATE into state and savedState, ACTIVE_CONE into
        // activePlayCone and lastActiveCone, TIMER into remainingTime, and TOUCHED_CONES into
        // touchedCones; removeStartCone re-reads TOUCHED_CONES too.
        intent.putExtra("ar_leaders", leadScores)
        intent.putExtra(STATE, state)
        intent.putExtra(ACTIVE_CONE, activePlayCone)
        intent.putExtra(TIMER, remainingTime + 5)
        intent.putExtra(TOUCHED_CONES, touchedCones)

        return intent
    }

    private fun getPlaneSquare(plane: Plane?): Float {
        // ARCore plane extents are in meters, so this is the area in square meters; a null plane
        // gives 0, which onSceneUpdate treats as a collapsed plane.
        return plane?.run { extentX * extentZ } ?: 0f
    }

    private fun getRandomCone() {
        // While no cone has been touched, the pick stays at its initial 0, which is the first
        // cone.
        if (touchedCones == 0) {
            return
        }
        // Draws 0, 1 or 2, since the upper bound is exclusive. A draw equal to the current cone
        // moves up by one, so consecutive picks always differ and the result stays in 0..3.
        // Example: current 1 with draw 1 gives 2; current 3 never equals a draw, so the draw is
        // kept.
        val nextCone = Random.nextInt(0, 3)
        if (currentCones == nextCone && nextCone == 0) {
            currentCones = nextCone + 1
            return
        }
        if (currentCones == nextCone && nextCone < 3) {
            currentCones = nextCone + 1
            return
        }
        if (currentCones == nextCone && nextCone == 3) {
            currentCones = nextCone - 1
            return
        }
        currentCones = nextCone
    }

    /**
     * Index 0..3 of the highlighted cone; it maps to a ring and an anchor through getActiveNode
     * and getActiveAnchorNode, and to sound slot currentCones + 2.
     */
    private var currentCones = 0

    private fun rotateTextToFrontOfCamera() {
        // Each label is turned with lookRotation along the vector from the label to the camera,
        // with world up kept as up, so the text faces the player from any side.
        val positionOne = camera?.worldPosition

        val textOne = textNodePut.worldPosition
        val oneTimer = virtualTimerNode.worldPosition
        val textTwo = textNodeInstructionOne.worldPosition
        val textThree = textNodeInstructionTwo.worldPosition
        val textFour = textNodeInstructionThree.worldPosition
        val textFive = textNodeInstructionFour.worldPosition


        val textVectorOne = Vector3.subtract(positionOne, textOne)
        val textVectorTwo = Vector3.subtract(positionOne, oneTimer)
        val textVectorThree = Vector3.subtract(positionOne, textTwo)
        val textVectorFour = Vector3.subtract(positionOne, textThree)
        val textVectorFive = Vector3.subtract(positionOne, textFour)
        val textVectorSix = Vector3.subtract(positionOne, textFive)


        val lookRotationOne = Quaternion.lookRotation(textVectorOne, Vector3.up())

        val lookRotationTwo = Quaternion.lookRotation(textVectorTwo, Vector3.up())

        val lookRotationThree = Quaternion.lookRotation(textVectorThree, Vector3.up())
        val lookRotationFour = Quaternion.lookRotation(textVectorFour, Vector3.up())

        val lookRotationFive = Quaternion.lookRotation(textVectorFive, Vector3.up())
        val lookRotationSix = Quaternion.lookRotation(textVectorSix, Vector3.up())

        textNodePut.worldRotation = lookRotationOne

        virtualTimerNode.worldRotation = lookRotationTwo

        textNodeInstructionOne.worldRotation = lookRotationThree
        textNodeInstructionTwo.worldRotation = lookRotationFour

        textNodeInstructionThree.worldRotation = lookRotationFive
        textNodeInstructionFour.worldRotation = lookRotationSix
    }

    private fun placeStartCone() {
        // Enters state 1; restore methods call this first as well, so state is rebuilt from 1
        // upward.
        state = STATE_SEARCHING_PLACING_FIRST_CONE
        touchedCones = 0

        // Center spot: the x and z of the camera position moved one unit along the camera's down
        // vector, at the height of the plane center; plane must be set.
        val y = plane?.centerPose?.ty()
        val position = camera?.worldPosition
        val vectExur = Vector3.add(position, camera?.down)
        val poseFirstCone = Pose.makeTranslation(vectExur.x, y!!, vectExur.z)
        val anchor1 = session?.createAnchor(poseFirstCone)
        groundDecorNode = AnchorNode(anchor1)
        groundDecorNode?.setParent(scene)
        groundDecorNode?.setRenderable(groundDecor)



        // The torus and the start cone share the center anchor and move with it.
        bigTorusNode.setParent(groundDecorNode)
        bigTorusNode.setRenderable(torus)

        startConeNod.setParent(groundDecorNode)
        startConeNod.setRenderable(startCone)

        findViewById<TextView>(R.id.instructionPlane).visibility = View.VISIBLE
        findViewById<TextView>(R.id.instructionPlane)
                .text = getString(R.string.ar_cones_place_on_torus)


        // On restore, savedState is still set at this point, so the timer resumes from
        // remainingTime instead of the full 120 seconds.
        startCountDownTimer()
        placeDescription()
    }

    private fun placeDescription() {
        if (groundDecorNode == null) return
        // Labels one and two sit 2 units on either side along the center anchor's local x, 0.6 up.
        textNodeInstructionOne.localPosition = Vector3(2f, .6f, 0f)
        textNodeInstructionOne.setParent(groundDecorNode)
        textNodeInstructionOne.setRenderable(viewTextDescOne)

        textNodeInstructionTwo.localPosition = Vector3(-2f, .6f, 0f)
        textNodeInstructionTwo.setParent(groundDecorNode)
        textNodeInstructionTwo.setRenderable(viewTextDescTwo)

        // The other two labels are placed by turning the half-gap between labels one and two by 90
        // degrees about their midpoint, giving four labels in a square. Example: with the anchor
        // at the origin and unrotated, one is at (2,0.6,0) and two at (-2,0.6,0); then mX=mZ=0,
        // aD=2 and bD=0, so three goes to (0,0.6,2) and four to (0,0.6,-2).
        val aX = textNodeInstructionOne.worldPosition.x
        val bX = textNodeInstructionTwo.worldPosition.x
        val aZ = textNodeInstructionOne.worldPosition.z
        val bZ = textNodeInstructionTwo.worldPosition.z

        val mX = (aX + bX) / 2
        val mZ = (aZ + bZ) / 2
        val aD = (aX - bX) / 2
        val bD = (aZ - bZ) / 2

        // Parented before worldPosition is set, so the world coordinates are converted against the
        // anchor.
        textNodeInstructionThree.setParent(groundDecorNode)
        textNodeInstructionThree.worldPosition = Vector3((mX - bD), textNodeInstructionOne.worldPosition.y, (mZ + aD))
        textNodeInstructionThree.setRenderable(viewTextDescThri)

        textNodeInstructionFour.setParent(groundDecorNode)
        textNodeInstructionFour.worldPosition = Vector3((mX + bD), textNodeInstructionOne.worldPosition.y, (mZ - aD))
        textNodeInstructionFour.setRenderable(viewTextDescFour)
    }

    private fun place() {
        // Vibrates for 50 ms using the API available on the device (VibrationEffect from Android O
        // on), then plays the first knock; touch() does the same with the second knock.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibration?.vibrate(VibrationEffect.createOneShot(CONE_PLACEMENT_VIBE_DURATION.toLong(),
                    VibrationEffect.DEFAULT_AMPLITUDE))
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibration?.vibrate(CONE_PLACEMENT_VIBE_DURATION.toLong())
        }
        sounds?.play(soundIDs[SOUND_KNOCK1_ID], 1f, 1f, 1, 0, 1f)
    }

    private fun touch() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibration?.vibrate(VibrationEffect.createOneShot(CONE_PLACEMENT_VIBE_DURATION.toLong(),
                    VibrationEffect.DEFAULT_AMPLITUDE))
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            vibration?.vibrate(CONE_PLACEMENT_VIBE_DURATION.toLong())
        }
        sounds?.play(soundIDs[SOUND_KNOCK2_ID], 1f, 1f, 1, 0, 1f)
    }

    private fun placeFirstCone() {
        val poseCamera = Pose.makeTranslation(camera!!.worldPosition.x, camera!!.worldPosition.y, camera!!.worldPosition.z)
        // Horizontal and vertical distance from the camera to the center anchor; the anchor pose
        // must exist.
        val dX = groundDecorNode?.anchor?.pose?.tx()!! - poseCamera.tx()
        val dZ = groundDecorNode?.anchor?.pose?.tz()!! - poseCamera.tz()
        val dY = groundDecorNode?.anchor?.pose?.ty()!! - poseCamera.ty()

        val distance = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val height = abs(dY)
        // Torus bands: under 0.99 is orange; 0.99 to 1.35 is yellow and above 1.35 green while
        // height exceeds 0.6; at 1.35 or more with height at most 0.6, the cone is put down under
        // the camera. Example: distance 1.4 and height 0.3 call putNewCone(false), while distance
        // 1.2 and height 0.3 match no branch and nothing changes.
        if (distance < 0.99) {
            torus?.material = materialOrange
        } else if (distance >= 0.99 && distance <= 1.35 && height > 0.6) {
            torus?.material = materialYellow
        } else if (distance > 1.35 && height > 0.6f) {
            torus?.material = materialGreen
        } else if (distance >= 1.35 && height <= 0.6f) {
            putNewCone(false)
        }
    }

    private fun putNewCone(shouldBePlaced: Boolean) {
        // Runs once, since later calls see firstConeNode set; it also waits until the first cone
        // model has loaded.
        if (firstConeNode == null && firstCone != null) {
            state = STATE_PLACING_OTHER_CONES
            findViewById<TextView>(R.id.instructionPlane).visibility = View.VISIBLE
            findViewById<TextView>(R.id.instructionPlane)
                    .text = getString(R.string.turn_around_label)
            place()
            val point: Pose
            // shouldBePlaced is true only from the restore methods; no cone position is saved, so
            // the cone goes DISTANCE_TO_FIRST_CONE along x from the center node's local position.
            // Otherwise it goes under the camera at plane height.
            point = if (shouldBePlaced) {
                Pose.makeTranslation(groundDecorNode?.localPosition?.x!! + DISTANCE_TO_FIRST_CONE,
                        plane?.centerPose?.ty()!!,
                        groundDecorNode?.localPosition?.z!!)

            } else {
                Pose.makeTranslation(camera!!.worldPosition.x, plane?.centerPose?.ty()!!,
                    camera!!.worldPosition.z)

            }
            val anchor1a = session?.createAnchor(point)
            firstConeNode = AnchorNode(anchor1a)
            firstConeNode!!.setParent(scene)

            // The ring sits just below the cone at one-hundredth scale until searchPlaying scales
            // it to 1.
            torNodeOne.localPosition = Vector3(0f, -.01f, 0f)
            torNodeOne.setParent(firstConeNode)
            torNodeOne.setRenderable(torGameOne)
            torNodeOne.localScale = Vector3(.01f, .01f, .01f)

            firstConeNode!!.setRenderable(firstCone)

            // The center labels and the big torus go once the first cone is down; the start cone
            // stays until the center is touched.
            groundDecorNode?.removeChild(textNodeInstructionOne)
            groundDecorNode?.removeChild(textNodeInstructionTwo)
            groundDecorNode?.removeChild(textNodeInstructionThree)
            groundDecorNode?.removeChild(textNodeInstructionFour)

            groundDecorNode?.removeChild(bigTorusNode)
            bigTorusNode.setRenderable(null)


            // The next cone to place is 2. Its marker is the magenta torus at getConePosition(2),
            // opposite the first cone, with the arrow above it; this is skipped while
            // smallMagentaTorus is null.
            activePlayCone = 2
            if (secondConeNode == null && smallMagentaTorus != null) {

                val point2 = Pose.makeTranslation(getConePosition(2))
                val anchor2 = session?.createAnchor(point2)
                secondConeNode = AnchorNode(anchor2)

                secondConeNode!!.setParent(scene)

                secondConeNode!!.setRenderable(smallMagentaTorus)
                putArrow(secondConeNode)
            }
            session?.update()
        }
    }

    internal var colorAnimator: ValueAnimator? = null

    private fun animateColorWithFadeOut(torNod: Node?) {
        // Stops any running fade and drops its listeners before the new 1-to-0 animator feeds
        // ColorFadeListener with the touched node, so two fades never run at once.
        colorAnimator?.cancel()
        colorAnimator?.removeAllListeners()
        colorAnimator?.removeAllUpdateListeners()

        colorAnimator = ValueAnimator.ofFloat(1f, 0f)
        colorAnimator?.addUpdateListener(ColorFadeListener(this, torNod))
        colorAnimator?.start()
    }

    private fun putArrow(currentActiveAnchor: AnchorNode?) {
        // The arrow sits 0.5 above the anchor at a fifth of its size, with the label 1 above; both
        // move with the anchor they are parented to.
        arrowNode.localPosition = Vector3(0f, .5f, 0f)

        val scale = Vector3(1f, 1f, 1f)
        arrowNode.localScale = scale.scaled(0.2f)

        arrowNode.setRenderable(arrowDown)
        // objectAnimator is a getter, so each call builds a new animator; the field keeps it so
        // removeArrow and onDestroy can cancel it.
        arrowAnimation = objectAnimator
        arrowAnimation?.setTarget(arrowNode)


        arrowNode.setParent(currentActiveAnchor)

        arrowAnimation?.start()

        textNodePut.localPosition = Vector3(0f, 1f, 0f)

        instructionForUser?.text = getString(R.string.put_cone)
        textNodePut.setParent(currentActiveAnchor)
    }

    private fun changePlaceForArrow(oldNode: AnchorNode?, newNode: AnchorNode?) {
        // The running arrow animation keeps targeting the same node, so it goes on spinning at the
        // new anchor.
        oldNode?.removeChild(textNodePut)
        oldNode?.removeChild(arrowNode)
        arrowNode.setParent(newNode)
        textNodePut.setParent(newNode)
    }

    private fun placeOtherCone() {
        // When restarted in state 2, the layout is rebuilt in one go.
        if (savedState != -1 && state == STATE_PLACING_OTHER_CONES) {
            lockUpdate = true
            placeConesFromPreviosState()
            return
        }
        // Each step needs the previous marker to exist: placing cone two creates marker three, and
        // so on, so the checks move forward one cone at a time.
        if (secondConeNode != null && camera != null && thirdConeNode == null) {
            placeSecondCone()
        }
        if (thirdConeNode != null && camera != null && fourConeNode == null) {
            placeThirdCone()
        }
        if (camera != null && fourConeNode != null) {
            placeFourCone()
        }
    }

    private fun placeConesFromPreviosState() {
        // Each rebuild calls placeStartCone first and then the cones in order, relying on
        // savedState staying set so that every place*Cone skips its distance check.
        when (savedState) {
            STATE_PLACING_OTHER_CONES -> replaceOtherCones()
            STATE_WAITING_TO_TOUCH_CENTER -> replaceAllCones()
            STATE_SEARCHING_PLAYING -> mapPreviosGame()
        }
    }

    private fun replaceOtherCones() {
        placeStartCone()
        // lastActiveCone is the cone that was next to place: 2 means only the first cone was down,
        // 3 means two were down, and 4 means three.
        when (lastActiveCone) {
            2 -> replaceFirstCone()
            3 -> replaceSecondCone()
            4 -> replaceThirdCone()
        }
    }

    private fun replaceFirstCone() {
        putNewCone(true)
        // savedState is cleared only after the placements, because clearing it earlier would bring
        // back their distance checks.
        savedState = -1
        lockUpdate = false
    }

    private fun replaceSecondCone() {
        putNewCone(true)
        placeSecondCone()
        savedState = -1
        lockUpdate = false
    }

    private fun replaceThirdCone() {
        putNewCone(true)
        placeSecondCone()
        placeThirdCone()
        savedState = -1
        lockUpdate = false
    }

    private fun replaceAllCones() {
        placeStartCone()
        putNewCone(true)
        placeSecondCone()
        placeThirdCone()
        placeFourCone()
        savedState = -1
        lockUpdate = false
    }

    private fun mapPreviosGame() {
        placeStartCone()
        putNewCone(true)
        placeSecondCone()
        placeThirdCone()
        placeFourCone()
        // removeStartCone also re-reads TOUCHED_CONES from the intent and switches to state 4.
        removeStartCone()
        savedState = -1
        lockUpdate = false
    }

    private val objectAnimator: ObjectAnimator
        get() {
            val rotation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 0f)
            val rotation1 = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 120f)
            val rotation2 = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 240f)
            val rotation3 = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 360f)
            val orbitAnimation = ObjectAnimator()
            orbitAnimation.setObjectValues(rotation, rotation1, rotation2, rotation3)
            orbitAnimation.propertyName = "localRotation"
            orbitAnimation.setEvaluator(QuaternionEvaluator())
            orbitAnimation.duration = DURATION_ARROW_ANIMATION
            orbitAnimation.setAutoCancel(true)
            orbitAnimation.repeatCount = ValueAnimator.INFINITE
            orbitAnimation.repeatMode = ValueAnimator.RESTART
            orbitAnimation.interpolator = LinearInterpolator()
            return orbitAnimation
        }

    private fun placeSecondCone() {
        if (secondConeNode == null) {
            return
        }

        // A missing anchor or pose leaves the marker waiting for a later frame.
        val anchor = secondConeNode!!.anchor ?: return
        val pose = anchor.pose
        if (pose == null) {
            return
        }
        // The camera must be within 0.2 horizontally and 0.6 vertically of the marker; a restore
        // skips this test.
        val dX = pose.tx() - camera!!.worldPosition.x
        val dZ = pose.tz() - camera!!.worldPosition.z
        val dY = pose.ty() - camera!!.worldPosition.y
        val distance = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val height = abs(dY)


        if (distance <= 0.20f && height <= 0.6f || savedState != -1) {
            place()

            // The marker becomes the textured cone with its ring. The next marker goes to
            // getConePosition(3), a quarter turn from the first cone, and the arrow and label
            // follow it.
            secondConeNode!!.setRenderable(secondCone)

            torNodeTwo.localPosition = Vector3(0f, -.01f, 0f)
            torNodeTwo.setParent(secondConeNode)
            torNodeTwo.setRenderable(torGameTwo)
            torNodeTwo.localScale = Vector3(.01f, .01f, .01f)


            //Place 3 mark
            val point3 = Pose.makeTranslation(getConePosition(3))
            val anchor2 = session?.createAnchor(point3)
            thirdConeNode = AnchorNode(anchor2)

            thirdConeNode!!.setParent(scene)

            // Each marker gets its own copy of the magenta torus renderable.
            thirdConeNode!!.setRenderable(smallMagentaTorus?.makeCopy())
            changePlaceForArrow(secondConeNode, thirdConeNode)
            activePlayCone = 3
        }
    }

    private fun placeThirdCone() {
        if (thirdConeNode == null) {
            return
        }
        val anchor = thirdConeNode!!.anchor ?: return
        val pose = anchor.pose ?: return

        val dX = pose.tx() - camera!!.worldPosition.x
        val dZ = pose.tz() - camera!!.worldPosition.z
        val dY = pose.ty() - camera!!.worldPosition.y
        val distance = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val height = abs(dY)

        if (distance <= 0.20f && height <= 0.6f || savedState != -1) {
            place()

            thirdConeNode!!.setRenderable(thirdCone)

            torNodeThree.localPosition = Vector3(0f, -.01f, 0f)
            torNodeThree.setParent(thirdConeNode)
            torNodeThree.setRenderable(torGameThree)
            torNodeThree.localScale = Vector3(.01f, .01f, .01f)

            //Place 4 mark
            val point4 = Pose.makeTranslation(getConePosition(4))
            val anchor2 = session?.createAnchor(point4)
            fourConeNode = AnchorNode(anchor2)

            fourConeNode!!.setParent(scene)

            fourConeNode!!.setRenderable(smallMagentaTorus?.makeCopy())
            changePlaceForArrow(thirdConeNode, fourConeNode)
            activePlayCone = 4
        }
    }

    private fun placeFourCone() {
        if (fourConeNode == null) {
            return
        }
        val anchor = fourConeNode!!.anchor ?: return
        val pose = anchor.pose ?: return

        val dX = pose.tx() - camera!!.worldPosition.x
        val dZ = pose.tz() - camera!!.worldPosition.z
        val dY = pose.ty() - camera!!.worldPosition.y
        val distance = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val height = abs(dY)

        if (distance <= 0.20f && height <= 0.6f || savedState != -1) {

            // This is the last cone, so the game waits for the center touch; no further marker is
            // made, the arrow is removed, and activePlayCone becomes 5.
            state = STATE_WAITING_TO_TOUCH_CENTER

            place()

            fourConeNode!!.setRenderable(fourCone)

            torNodeFour.localPosition = Vector3(0f, -.01f, 0f)
            torNodeFour.setParent(fourConeNode)
            torNodeFour.setRenderable(torGameFour)
            torNodeFour.localScale = Vector3(.01f, .01f, .01f)

            removeArrow()

            activePlayCone = 5
        }
    }

    private fun removeArrow() {
        // The arrow leaves with its animation cancelled. The instruction label moves back to the
        // center anchor and, together with the on-screen hint, asks the player to touch the
        // center.
        fourConeNode?.removeChild(arrowNode)
        arrowAnimation?.cancel()

        fourConeNode?.removeChild(textNodePut)
        textNodePut.setParent(groundDecorNode)
        val text = getString(R.string.touch_center_label)
        findViewById<TextView>(R.id.instructionPlane)
                .text = getString(R.string.touch_center_label)
        findViewById<TextView>(R.id.instructionPlane)
                .setTextColor(toColor("#ffb100"))

        instructionForUser?.text = text
        findViewById<TextView>(R.id.instructionPlane).text = text

    }

    private fun touchCenter() {
        // When restarted in state 3, all four cones are rebuilt at once.
        if (savedState != -1 && state == STATE_WAITING_TO_TOUCH_CENTER) {
            lockUpdate = true
            placeConesFromPreviosState()
            return
        }
        if (groundDecorNode == null) {
            return
        }
        val anchor = groundDecorNode!!.anchor ?: return
        val pose = anchor.pose ?: return

        val dX = pose.tx() - camera!!.worldPosition.x
        val dZ = pose.tz() - camera!!.worldPosition.z
        val dY = pose.ty() - camera!!.worldPosition.y
        val distance = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val height = abs(dY)

        // Uses a tighter 0.1 radius than cone placement; on touch the game enters state 4, the
        // start cone is removed and the whistle plays.
        if (distance <= 0.1f && height <= 0.6f) {
            state = STATE_SEARCHING_PLAYING
            touch()
            removeStartCone()
            sounds?.play(soundIDs[SOUND_WHISTLE1], 1f, 1f, 1, 0, 1f)
        }
    }

    private fun removeStartCone() {
        groundDecorNode?.removeChild(textNodePut)
        groundDecorNode?.removeChild(startConeNod)

        // The count comes from the intent: 0 for a fresh game, the saved count on restore.
        touchedCones = intent.getIntExtra(TOUCHED_CONES, 0)
        findViewById<TextView>(R.id.conesCount).visibility = View.VISIBLE
        findViewById<TextView>(R.id.conesCount)
                .text = getString(R.string.cones2, touchedCones)
        findViewById<TextView>(R.id.instructionPlane).visibility = View.GONE
        state = STATE_SEARCHING_PLAYING

        // The hint shows only before any cone is touched; searchPlaying clears it on the first
        // touch.
        if (touchedCones == 0) {
            findViewById<TextView>(R.id.instructionPlane)
                    .text = getString(R.string.search_highlighted)

            findViewById<TextView>(R.id.instructionPlane)
                    .setTextColor(toColor("#00ff2e"))

            findViewById<TextView>(R.id.instructionPlane).visibility = View.VISIBLE
        }

    }

    private fun toColor(colorString: String): Int {
        return android.graphics.Color.parseColor(colorString)
    }

    private fun searchPlaying() {
        // When restarted in state 4, all cones are rebuilt and the start cone is removed.
        if (savedState != -1 && state == STATE_SEARCHING_PLAYING) {
            lockUpdate = true
            placeConesFromPreviosState()
            return
        }
        // A new cone is chosen only when none is marked. Sound slot currentCones + 2 is that
        // cone's number sound (2 to 5), the timer label moves onto its anchor, and its ring grows
        // to full size.
        if (!coneMarked) {
            getRandomCone()
            sounds?.play(soundIDs[currentCones + 2], 1f, 1f, 1, 0, 1f)
            activeNode = getActiveNode(currentCones)
            activeAnchorNode = getActiveAnchorNode(currentCones)
            virtualTimerNode.setParent(activeAnchorNode)

            activeNode?.localScale = Vector3(1f, 1f, 1f)
            coneMarked = true
        }
        val anchor = activeAnchorNode?.anchor ?: return
        val pose = anchor.pose ?: return

        val dX = pose.tx() - camera!!.worldPosition.x
        val dZ = pose.tz() - camera!!.worldPosition.z
        val dY = pose.ty() - camera!!.worldPosition.y

        val distance = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val height = abs(dY)

        // A touch needs the camera within 0.1 horizontally and 0.6 vertically of the highlighted
        // cone's anchor.
        if (distance <= 0.1f && height <= 0.6f) {
            touch()

            activeAnchorNode?.removeChild(virtualTimerNode)

            // Pre-increment, so the label shows the new count. Clearing coneMarked makes the next
            // frame pick a different cone.
            findViewById<TextView>(R.id.conesCount).text =
                    getString(R.string.cones2, ++touchedCones)
            animateColorWithFadeOut(activeNode)
            coneMarked = false
            // The hint is cleared only if it still shows the search text.
            if (findViewById<TextView>(R.id.instructionPlane).text == getString(R.string.search_highlighted)) {

                findViewById<TextView>(R.id.instructionPlane)
                        .text = ""
                findViewById<TextView>(R.id.instructionPlane).visibility = View.GONE
            }

        }
    }

    private fun getActiveNode(numberCone: Int) =
            when (numberCone) {
                0 -> torNodeOne
                1 -> torNodeTwo
                2 -> torNodeThree
                3 -> torNodeFour
                else -> throw IllegalStateException("State $numberCone")
            }

    private fun getActiveAnchorNode(numberCone: Int) =
            when (numberCone) {
                0 -> firstConeNode
                1 -> secondConeNode
                2 -> thirdConeNode
                3 -> fourConeNode
                else -> throw IllegalStateException("State $numberCone")
            }

    private fun startCountDownTimer() {
        // 120 seconds by default; a restore resumes from remainingTime. Any earlier timer is
        // cancelled so that only one counts down.
        var timeLeft = TimeUnit.SECONDS.toMillis(120)
        if (savedState != -1 && savedState > 0) {
            timeLeft = remainingTime
        }
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
        }
        findViewById<AppCompatTextView>(R.id.timeLeftView).visibility = View.VISIBLE

        countDownTimer = GameCountDownTimer(this, timeLeft, 1000)
        countDownTimer!!.start()
    }


    fun finishGame() {
        // Only the highest medal threshold met adds a bonus. Example: 7 cones with leaders [10, 6,
        // 3] give 300 for completing plus 500 for silver, 800 in all. At least three leader
        // entries are needed.
        if (touchedCones > 0) {
            pointsWon += AR_COMPLETED_POINTS
            if (touchedCones >= leadScores!![0]) {
                pointsWon += AR_GOLD_PLUS_POINTS
            } else if (touchedCones >= leadScores!![1]) {
                pointsWon += AR_SILVER_PLUS_POINTS
            } else if (touchedCones >= leadScores!![2]) {
                pointsWon += AR_BRONZE_PLUS_POINTS
            }
           val settings = AppSettings.getInstance()
           settings.restHelper.addConesGameResult(touchedCones)
        }

        // With points, RESULT_OK carries them under "ar_score" and the activity closes after 5 s;
        // otherwise it just closes after 5 s. onDestroy drops this pending callback if the
        // activity goes sooner.
        if (pointsWon > 0) {
            val intentConeResult = Intent()
            intentConeResult.putExtra("ar_score", pointsWon)
            setResult(Activity.RESULT_OK, intentConeResult)

            handler?.postDelayed({
                AppSettings.getInstance().activity.conesFinished(pointsWon)
                finish()
            }, 5000L)
        } else {
            handler?.postDelayed({
                finish()
            }, 5000L)
        }
    }

    private fun showArQuitAlertDialog() {
        val builder = AlertDialog.Builder(this, R.style.ArAlertDialog)
        val inflater = layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_quit_ar, null)
        builder.setView(dialogLayout)

        val quitButton = dialogLayout.findViewById<Button>(R.id.btn_quit)
        // Cancel only dismisses the dialog; quit returns RESULT_CANCELED and finishes.
        dialogLayout.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            if (arQuitAlertDialog != null && arQuitAlertDialog!!.isShowing) {
                arQuitAlertDialog!!.dismiss()
            }
        }
        quitButton.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
            if (arQuitAlertDialog != null && arQuitAlertDialog!!.isShowing) {
                arQuitAlertDialog!!.dismiss()
            }
        }
        arQuitAlertDialog = builder.create()
        arQuitAlertDialog!!.show()
        // The dialog window is stretched to full width once it is shown.
        arQuitAlertDialog!!.window!!
            .setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    // Places cones 2-4 on the circle around the center, rotating the first cone's offset
    private fun getConePosition(coneNumber: Int): FloatArray {
        // r is the horizontal distance from the center anchor to the first cone; hyp is that
        // cone's angle around the center, with sin giving x and cos giving z.
        val dX = firstConeNode?.anchor?.pose?.tx()!! - groundDecorNode?.anchor?.pose?.tx()!!
        val dZ = firstConeNode?.anchor?.pose?.tz()!! - groundDecorNode?.anchor?.pose?.tz()!!
        val r = sqrt((dX * dX + dZ * dZ).toDouble()).toFloat()
        val hyp = atan2(dX.toDouble(), dZ.toDouble())
        // Example: with the center at the origin and the first cone at x=1.5, z=0, r is 1.5 and
        // hyp is π/2. Cone 2 at hyp+π lands at (-1.5, 0), cone 3 at π lands at (0, -1.5), and cone
        // 4 at 0 lands at (0, 1.5), all at the center's height. Any other number gives the origin.
        return when (coneNumber) {

            2 -> floatArrayOf(
                    (groundDecorNode?.anchor?.pose?.tx()!! + r * sin(hyp + Math.PI)).toFloat(),
                    groundDecorNode?.anchor?.pose?.ty()!!,
                    (groundDecorNode?.anchor?.pose?.tz()!! + r * cos(hyp + Math.PI)).toFloat()
            )
            3 -> floatArrayOf(
                    (groundDecorNode?.anchor?.pose?.tx()!! + r * sin(hyp + Math.PI / 2)).toFloat(),
                    groundDecorNode?.anchor?.pose?.ty()!!,
                    (groundDecorNode?.anchor?.pose?.tz()!! + r * cos(hyp + Math.PI / 2)).toFloat()
            )
            4 -> floatArrayOf(
                    (groundDecorNode?.anchor?.pose?.tx()!! + r * sin(hyp - Math.PI / 2)).toFloat(),
                    groundDecorNode?.anchor?.pose?.ty()!!,
                    (groundDecorNode?.anchor?.pose?.tz()!! + r * cos(hyp - Math.PI / 2)).toFloat()

            )
            else -> floatArrayOf(0f, 0f, 0f)
        }
    }

    /**
     * Returns null typed as Void? so it fits the function exceptionally expects, completing the
     * chain with null after the toast.
     */
    private fun onError(): Void? {
        Toast.makeText(this, "can't load object", Toast.LENGTH_SHORT).show()
        return null
    }

    companion object {
        /**
         * Scoring: 300 for touching any cone, plus at most one medal bonus.
         */
        private const val AR_BRONZE_PLUS_POINTS = 300
        private const val AR_GOLD_PLUS_POINTS = 800
        private const val AR_SILVER_PLUS_POINTS = 500
        private const val AR_COMPLETED_POINTS = 300

        private const val DURATION_ARROW_ANIMATION = 2500L
        private const val SOUND_TRAINING = 6
        /**
         * Slots into soundIDs; the base slot plus 0 to 3 gives the four cone number sounds.
         */
        private const val SOUND_NUMBER_SOUNDS_BASE_ID = 2
        private const val SOUND_KNOCK1_ID = 0
        private const val SOUND_KNOCK2_ID = 1
        private const val SOUND_WHISTLE1 = 7
        private const val SOUND_WHISTLE2 = 8
        /**
         * Multiplier that turns the first plane's area into the size gate.
         */
        private const val ADJUST_INITIAL_SIZE = 4.0f
        private const val CONE_PLACEMENT_VIBE_DURATION = 50

        const val DISTANCE_TO_FIRST_CONE = 1.5f

        /**
         * Phases in numeric order; onSceneUpdate's state > 0 test relies on this order.
         */
        private const val STATE_SEARCHING_SURFACES = 0
        private const val STATE_SEARCHING_PLACING_FIRST_CONE = 1
        private const val STATE_PLACING_OTHER_CONES = 2
        private const val STATE_WAITING_TO_TOUCH_CENTER = 3
        private const val STATE_SEARCHING_PLAYING = 4

        private const val FADE_OUT_DURATION = 2000L
        /**
         * Intent extra keys shared by mapCone and onCreate.
         */
        private const val STATE = "STATE"
        private const val TIMER = "timer"
        private const val TOUCHED_CONES = "touched_cones"
        private const val ACTIVE_CONE = "active_cone"
    }
}
