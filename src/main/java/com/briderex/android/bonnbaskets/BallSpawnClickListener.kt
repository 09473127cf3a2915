package com.briderex.android.bonnbaskets

import android.util.Log
import android.view.View
import com.google.ar.sceneform.AnchorNode
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.core.Pose
import com.google.ar.core.TrackingState

internal class BallSpawnClickListener(private val activity: TrainingActivity) : View.OnClickListener {

    override fun onClick(v: View) {

        // Just to make things easier
        val frag = this.activity.arFragment
        val sceneView = frag.arSceneView
        val scene = sceneView.scene
        val session = sceneView.session
        // No anchor can be made without a frame or while tracking is lost, so no ball spawns.
        val frame = sceneView.arFrame ?: return
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) return

        // Find direction camera's heading towards
        val zVals = floatArrayOf(0.0f, 0.0f, -1.0f)
        // Rotation only, so the logged direction ignores where the camera is.
        val cameraRotation = camera.pose.extractRotation()
        val cameraDirection = cameraRotation.transformPoint(zVals)
        val cameraDirectionVector
                = Vector3(cameraDirection[0], cameraDirection[1], cameraDirection[2])

        // Log
        Log.d(this.activity.tag,
                "CamZ: ${cameraDirectionVector.x}, ${cameraDirectionVector.y}, ${cameraDirectionVector.z}"
        )

        // Place ball along the camera's z axis, offset from the camera position
        val ballOffset = camera.pose.getTransformedAxis(2, -5.0f)
        // The z axis scaled by -5 points 5 m ahead, since the camera looks down -Z; the ball
        // spawns there.
        val cameraPose = camera.pose
        val spawnPose = Pose.makeTranslation(
                cameraPose.tx() + ballOffset[0], cameraPose.ty() + ballOffset[1], cameraPose.tz() + ballOffset[2]
        )

        // Build the AnchorNode
        val spawnAnchor = session.createAnchor(spawnPose)
        // The anchor keeps the ball fixed in the world as tracking updates; ballNode holds the
        // anchor node, not its rendering child.
        val spawnAnchorNode = AnchorNode(spawnAnchor)
        this.activity.ballNode = spawnAnchorNode
        spawnAnchorNode.setParent(scene)

        // Build a matching node for rendering
        val ballRendersNode = Node()
        // Until BallMaterialConsumer has run, ballRenderable is unset and this node draws nothing.
        ballRendersNode.setRenderable(this.activity.ballRenderable)
        ballRendersNode.setParent(spawnAnchorNode)

    }

}
