precision mediump float;

uniform vec4 u_startColor;
uniform vec4 u_endColor;
uniform float u_pipeRadius;
uniform vec4 u_LightingParameters;
uniform vec4 u_MaterialParameters;

varying vec3 v_ViewPosition;
varying vec3 v_ViewNormal;
varying vec2 v_TexCoord;
varying float v_Radius;

void main() {
    // From the inner edge of the ring (u_pipeRadius of the outer radius) to the outer edge.
    float t = clamp((v_Radius - u_pipeRadius) / max(1.0 - u_pipeRadius, 0.0001), 0.0, 1.0);
    vec4 color = mix(u_startColor, u_endColor, t);

    vec3 light = normalize(u_LightingParameters.xyz);
    vec3 normal = normalize(v_ViewNormal);
    float diffuse = u_MaterialParameters.y * max(dot(normal, light), 0.0);
    vec3 reflected = reflect(-light, normal);
    float specular = u_MaterialParameters.z
            * pow(max(dot(reflected, normalize(-v_ViewPosition)), 0.0), u_MaterialParameters.w);
    float intensity = u_LightingParameters.w;
    gl_FragColor = vec4(color.rgb * (u_MaterialParameters.x + diffuse) * intensity + specular * intensity, color.a);
}
